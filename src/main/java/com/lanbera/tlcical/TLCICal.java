package com.lanbera.tlcical;

public class TLCICal {

	public float Qa_TLCI;
	/**
	 * The 77 values are spread evenly across the 380 to 780 axis of TLCIView1.
	 */
	public float SPD_REF[] = new float[77]; // SPD of reference
	/**
	 * TLCIView2 reads these 18 entries as a 6 by 3 grid at index x + y * 6.
	 */
	public int R_T[] = new int[18]; // Test color appearance
	public int G_T[] = new int[18]; // Test color appearance
	public int B_T[] = new int[18]; // Test color appearance
	public int R_S[] = new int[18];
	public int G_S[] = new int[18];
	public int B_S[] = new int[18];
	public String sectorNames[] = new String[] { "R", "R/Y", "Y", "Y/G", "G", "G/C", "C", "C/B", "B", "B/M", "M",
			"M/R" };
	/**
	 * The 12 entries line up by index with sectorNames.
	 */
	public float Lightness_TLCI[] = new float[12]; // Result for each sector
	public float Chroma_TLCI[] = new float[12]; // Result for each sector
	public float Hue_TLCI[] = new float[12]; // Result for each sector

}
