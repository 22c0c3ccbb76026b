/*
 * Holds the results of a colour-rendition calculation as public fields, with no methods of its
 * own. Each array is allocated once at a fixed length: 401 spectrum entries, 99 per-sample
 * entries, 16 per-hue-bin entries and 7 for RF_type. Code that fills the arrays must stay within
 * these lengths. TMView2 reads RF_all and Rg to place a single point, and TMView3 reads Rfh to
 * draw one bar per hue bin.
 */
package com.lanbera.tm30;

public class TM {
    /**
     * TMView2 plots this value on an X axis that runs from 50 to 100 and shows it rounded through
     * Tool.df0.
     */
    public float RF_all;       //Color Fidelity Index (CFint)
    /**
     * TMView2 plots this value on a Y axis that runs from 60 to 140.
     */
    public float Rg;      	   //Color Gamut Index (CGint)

    public float Rw_T; 		  //CFint for all special objects
    public float Rw_S; 	    //CFint for all skin objects
    public float Bw_T; 		  //CFnorm for  all special objects
    public float Bw_S; 	    //CFnorm for  all skin objects
    public float Gw_T; 		  //CGint for  all special objects
    public float Gw_S; 	    //CGint for   all skin objects

    public float RF_skin;    //Color Fidelity Index for Skin objects

    /**
     * 401 entries cover 380 to 780 nm inclusive, so index i stands for 380 + i nm at 1 nm steps.
     */
    public float[] SPD_REF = new float[401];//380 to 780 nm
    /**
     * All 99-entry arrays share one index per sample, so entry k of Rs, Rt, dE and so on refer to
     * the same sample.
     */
    public float[] Rs = new float[99];
    public float[] Gs = new float[99];
    public float[] Bs = new float[99];
    public float[] Rt = new float[99];
    public float[] Gt = new float[99];
    public float[] Bt = new float[99];
    public float[] R_S = new float[99];        //DET Sample    /Objects R_S
    public float[] G_S = new float[99];
    public float[] B_S = new float[99];
    public float[] a_S = new float[99];
    public float[] b_S = new float[99];
    public float[] h_S = new float[99];
    public float[] H_S = new float[99];
    public float[] H_S_red = new float[99];
    public float[] H_S_yellow = new float[99];
    public float[] H_S_green = new float[99];
    public float[] H_S_blue = new float[99];

    public float[] R_T = new float[99];        //REF Sample     /Objects R_T
    public float[] G_T = new float[99];
    public float[] B_T = new float[99];
    public float[] a_T = new float[99];
    public float[] b_T = new float[99];
    public float[] h_T = new float[99];
    public float[] H_T = new float[99];
    public float[] H_T_red = new float[99];
    public float[] H_T_yellow = new float[99];
    public float[] H_T_green = new float[99];
    public float[] H_T_blue = new float[99];


    public float[] Jc_S = new float[99];
    public float[] Mc_S = new float[99];
    public float[] a_Mc_S = new float[99];
    public float[] b_Mc_S = new float[99];
    public float[] Jc_T = new float[99];
    public float[] Mc_T = new float[99];
    public float[] a_Mc_T = new float[99];
    public float[] b_Mc_T = new float[99];
    public float[] dE = new float[99];
    public float[] dE2 = new float[99];
    public float[] theta = new float[99];
    public float[] DC = new float[99];
    public float[] DH = new float[99];
    public float[] DH_unwrapped = new float[99];
    public float[] bin = new float[99];
    /**
     * The 16-entry arrays are indexed by hue bin, so index j in each of them refers to the same
     * bin.
     */
    public float[] fei = new float[16];
    public float[] a_s_bin = new float[16];
    public float[] b_s_bin = new float[16];
    public float[] a_t_bin = new float[16];
    public float[] b_t_bin = new float[16];
    public float[] dE_bin = new float[16];
    public float[] theta_bin = new float[16];
    public float[] diff_as = new float[16];
    public float[] diff_at = new float[16];
    public float[] mean_bs = new float[16];
    public float[] mean_bt = new float[16];
    public float[] da_relative = new float[16];
    public float[] db_relative = new float[16];
    public float[] path_xs = new float[16];
    public float[] path_ys = new float[16];
    public float[] path_xt = new float[16];
    public float[] path_yt = new float[16];
    /**
     * TMView3 draws entry j as the bar for hue bin j + 1 and draws it only when the value is at
     * least 50.
     */
    public float[] Rfh = new float[16];
    public float[] d_chroma = new float[16];
    public float[] d_hue = new float[16];
    public float[] RF_ces = new float[99];
    public float[] RF_type = new float[7];

}
