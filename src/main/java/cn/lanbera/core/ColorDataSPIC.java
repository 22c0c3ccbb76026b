/*
 * Holds one set of colour and light measurement values as public fields, shared through a single
 * instance that getInstance creates on first call and keeps returning. Only fE and fEe have
 * accessors; their getters read negative stored values as zero, and the mIsEOnly flag is only
 * stored and returned.
 */
package cn.lanbera.core;

public class ColorDataSPIC {
    public static ColorDataSPIC instance = null;
    public float fCCT;
    public float fu;
    public float fu_;
    public float fv;
    public float fv_;
    public float fx;
    public float fy;
    public float dC;
    public float fCDI;
    public float fRa;
    public float fLd;
    public float fPur;
    public float fRR;
    public float fS_P;
    private boolean mIsEOnly = false;
    public float fEe; // 辐照度
    public float fE;  // 照度

    public float fLav; // 平均亮度
    public float fGR; //绿红比
    public float fBR; //蓝红比
    public float fHW; //半宽
    public float fLp; //峰值波长
    public float fPhEy;//黄色光子能量
    public float fPhEr; //红色光子能量
    public float fPhEb; //蓝色光子能量
    public float fPhErb; //红蓝光子能量
    public float fPhEq; //光子量子能量
    public float fPhEu;//单位面积光子通量
    public float fPhEp;//峰值光子能量
    public float fIp;//峰值强度
    public float fPhE_par;//平行光辐照光子能量

    /**
     * Fixed at 15 slots; nothing in this class fills or reads it.
     */
    public float[] fRi = new float[15];

    public static ColorDataSPIC getInstance() {
        if (instance == null) {
            instance = new ColorDataSPIC();
        }
        return instance;
    }


    public void setE(float fE) {
        this.fE = fE;
    }

    public float getE() {
        // A stored -3.2 reads as 0, while the field itself still holds -3.2 for code that reads it
        // directly.
        if (fE < 0)
            return 0;
        else
            return fE;
    }

    public void setEe(float fEe) {
        this.fEe = fEe;
    }

    public float getEe() {
        if (fEe < 0)
            return 0;
        else
            return fEe;
    }

    public boolean getIsEOnly() {
        return mIsEOnly;
    }

    public void setIsEOnly(boolean isEOnly) {
        mIsEOnly = isEOnly;
    }

}
