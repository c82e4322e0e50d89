/*
 * Extracts picture width and height from an H.264 sequence parameter set. parse skips a 4-byte
 * start code and the NAL header byte. Parse then walks the SPS fields in order with ReadBit,
 * ReadBits and the two Exp-Golomb readers, which all advance the shared cursor m_nCurrentBit over
 * m_pStart. Most fields are read only to reach the size and crop fields. Width and height reset to
 * 0 on each parse call and stay 0 when the NAL type is not 7.
 */
package com.android.VideoCodec;

public class H264HeaderParser {

	private int mWidth = 0;
	private int mHeight = 0;
	int index = 0;

	/**
	 * parse the sps header
	 */
	public void parse(byte[] sps) {
		mWidth = 0;
		mHeight = 0;
		// Byte 4 is read as the NAL header after a 4-byte start code; type 7 marks an SPS, whatever
		// its nal_ref_idc (0x67 with 3, 0x27 with 1).
		if ((sps[4] & 0x1f) == 7) {
			//parse the sps header
			byte[] dst = new byte[sps.length - 5];
			// Parse then starts at profile_idc.
			System.arraycopy(sps, 5, dst, 0, dst.length);
			this.Parse(dst, (short)dst.length);
		}
	}

	public int getWidth(){
		return mWidth;
	}
	

	public int getHeight(){
		return mHeight;
	}
	
	/**
	 * Bit cursor into m_pStart, counted from the top bit of byte 0; Parse sets it to 0.
	 */
	int m_nCurrentBit;
	byte[] m_pStart;
	short m_nLength;

	/**
	 * Returns bit m_nCurrentBit, most significant first, and advances: bit 10 is byte 1 shifted
	 * right 5, and & 0x01 drops the sign bits a negative byte shifts in.
	 */
	int ReadBit() {
		int nIndex = m_nCurrentBit / 8;
		int nOffset = (m_nCurrentBit) % 8 + 1;
		m_nCurrentBit++;
		return m_pStart[nIndex] >> (8 - nOffset) & 0x01;
	}

	int ReadBits(int n) {
		int i;
		int r = 0;
		for (i = 0; i < n; i++) {
			// The shift is n - i - 1, as minus binds tighter than <<, so bits 1, 0, 1 give 5.
			r |= (ReadBit() << n - i - 1);
		}
		return r;
	}

	int ReadExponentialGolombCode() {
		int r = 0;
		int i = 0;

		// The loop also consumes the 1 that ends the prefix: 00101 gives i 2, suffix 01, and 1 + 3
		// = 4.
		while ((ReadBit() == 0) && (i < 32)) {
			i++;
		}

		r = ReadBits(i);
		r += (1 << i) - 1;
		return r;
	}

	int ReadSE() {
		int r = ReadExponentialGolombCode();
		// Codes 1, 2, 3, 4 map to 1, -1, 2, -2; 0 stays 0.
		if ((r & 0x01) > 0) {
			r = (r + 1) / 2;
		} else {
			r = -(r / 2);
		}
		return r;
	}

	void Parse(byte pStart[], short nLen) {

		this.m_pStart = pStart;
		this.m_nLength = nLen;
		this.m_nCurrentBit = 0;

		int profile_idc = ReadBits(8);
		int constraint_set0_flag = ReadBit();
		int constraint_set1_flag = ReadBit();
		int constraint_set2_flag = ReadBit();
		int constraint_set3_flag = ReadBit();
		int constraint_set4_flag = ReadBit();
		int constraint_set5_flag = ReadBit();
		int reserved_zero_2bits = ReadBits(2);
		int level_idc = ReadBits(8);
		int seq_parameter_set_id = ReadExponentialGolombCode();
		int i;
		// 1 (4:2:0) unless the high profiles below say otherwise.
		int chroma_format_idc = 1;
		if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122
				|| profile_idc == 244 || profile_idc == 44 || profile_idc == 83
				|| profile_idc == 86 || profile_idc == 118) {
			chroma_format_idc = ReadExponentialGolombCode();
			if (chroma_format_idc == 3) {
				int residual_colour_transform_flag = ReadBit();
			}
			int bit_depth_luma_minus8 = ReadExponentialGolombCode();
			int bit_depth_chroma_minus8 = ReadExponentialGolombCode();
			int qpprime_y_zero_transform_bypass_flag = ReadBit();
			int seq_scaling_matrix_present_flag = ReadBit();
			int[] seq_scaling_list_present_flag = new int[8];
			if (seq_scaling_matrix_present_flag > 0) {
				for (i = 0; i < 8; i++) {
					seq_scaling_list_present_flag[i] = ReadBit();
					if (seq_scaling_list_present_flag[i] > 0) {
						// The first six lists hold 16 entries, the last two 64.
						int sizeOfScalingList = (i < 6) ? 16 : 64;
						int lastScale = 8;
						int nextScale = 8;
						int delta_scale;
						for (int j = 0; j < sizeOfScalingList; j++) {
							// Once nextScale hits 0, no further deltas are read and the rest of
							// the list keeps lastScale.
							if (nextScale != 0) {
								delta_scale = ReadSE();
								// Adding 256 wraps the value: lastScale 8 with delta -10 gives
								// 254.
								nextScale = (lastScale + delta_scale + 256) % 256;
							}
							lastScale = (nextScale == 0) ? lastScale : nextScale;
						}
					}
				}
			}
		}
		int log2_max_frame_num_minus4 = ReadExponentialGolombCode();
		int pic_order_cnt_type = ReadExponentialGolombCode();
		// Type 2 has no extra fields here.
		if (pic_order_cnt_type == 0) {
			int log2_max_pic_order_cnt_lsb_minus4 = ReadExponentialGolombCode();
		} else if (pic_order_cnt_type == 1) {
			int delta_pic_order_always_zero_flag = ReadBit();
			int offset_for_non_ref_pic = ReadSE();
			int offset_for_top_to_bottom_field = ReadSE();
			int num_ref_frames_in_pic_order_cnt_cycle = ReadExponentialGolombCode();
			for (i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
				// offset_for_ref_frame[i]
				ReadSE();
			}
		}
		int max_num_ref_frames = ReadExponentialGolombCode();
		int gaps_in_frame_num_value_allowed_flag = ReadBit();
		int pic_width_in_mbs_minus1 = ReadExponentialGolombCode();
		int pic_height_in_map_units_minus1 = ReadExponentialGolombCode();
		int frame_mbs_only_flag = ReadBit();
		if (frame_mbs_only_flag == 0) {
			int mb_adaptive_frame_field_flag = ReadBit();
		}
		int direct_8x8_inference_flag = ReadBit();
		int frame_cropping_flag = ReadBit();
		int frame_crop_left_offset = 0;
		int frame_crop_right_offset = 0;
		int frame_crop_top_offset = 0;
		int frame_crop_bottom_offset = 0;
		if (frame_cropping_flag > 0) {
			frame_crop_left_offset = ReadExponentialGolombCode();
			frame_crop_right_offset = ReadExponentialGolombCode();
			frame_crop_top_offset = ReadExponentialGolombCode();
			frame_crop_bottom_offset = ReadExponentialGolombCode();
		}
		// Parsing ends at this flag; VUI fields are not read.
		int vui_parameter_present_flag = ReadBit();

		// Sizes are whole 16-pixel macroblocks, so 79 gives 1280. Height doubles without
		// frame_mbs_only: 44 gives 720 with the flag and 1440 without it. The crop offsets count
		// in chroma samples (2 pixels each way for 4:2:0), so 1088 lines cropped by 4 give 1080.
		int crop_unit_x = (chroma_format_idc == 1 || chroma_format_idc == 2) ? 2 : 1;
		// With frame_mbs_only 0 each unit covers both fields, so 4:2:0 crops 4 lines per unit.
		int crop_unit_y = (chroma_format_idc == 1 ? 2 : 1) * (2 - frame_mbs_only_flag);
		mWidth = (pic_width_in_mbs_minus1 + 1) * 16
				- crop_unit_x * (frame_crop_left_offset + frame_crop_right_offset);

		mHeight = ((2 - frame_mbs_only_flag) * (pic_height_in_map_units_minus1 + 1)) * 16
				- crop_unit_y * (frame_crop_top_offset + frame_crop_bottom_offset);

	}

}
