/*
 * Holds the measurement settings (Ip, integration time, gain range, averaging count, E-only flag)
 * next to a ColorDataSPIC whose fields the colour getters read. setColorPara swaps in a whole
 * ColorDataSPIC by reference, so later getters read that object and setE and setEe write into it.
 * The pair getters build a new two-element array on each call.
 */
package cn.lanbera.lowerServer;

import cn.lanbera.core.ColorDataSPIC;

/**
 * 主界面各参数的接口数据封装类
 * 
 */
public class SpecParameter
{

	/**
	 * Starts as a fresh object, so the getters work before setColorPara is called.
	 */
	private ColorDataSPIC mFactors = new ColorDataSPIC();
	private float m_fIp = 0;
	private float m_fIntTime = 0;
	private int mGainRange = 0;
	private int mAvgNum = 0;
	private boolean mIsEOnly = false;

	public boolean getIsEOnly()
	{
		return mIsEOnly;
	}

	public void setIsEOnly(boolean s)
	{
		mIsEOnly = s;
	}

	public void setColorPara(ColorDataSPIC colordata)
	{
		// Kept by reference: later changes by the caller show through here, and null makes every
		// colour getter throw NullPointerException.
		mFactors = colordata;
	}

	public int getAvgNum()
	{
		return mAvgNum;
	}

	public void setAvgNum(int num)
	{
		mAvgNum = num;
	}

	public float getIntTime()
	{
		return m_fIntTime;
	}

	public void setIntTime(float intTime)
	{
		m_fIntTime = intTime;
	}

	public int getGainRange()
	{
		return mGainRange;
	}

	public void setGainRange(int range)
	{
		mGainRange = range;
	}

	public ColorDataSPIC getColorPara()
	{
		return mFactors;
	}

	public float[] getXY()
	{
		// A new array on each call, so writing to it leaves mFactors unchanged.
		float[] xy = { mFactors.fx, mFactors.fy };
		return xy;
	}

	public float[] getUV()
	{
		float[] uv = { mFactors.fu, mFactors.fv };
		return uv;
	}

	public float[] getUV_()
	{
		float[] uv_ = { mFactors.fu_, mFactors.fv_ };
		return uv_;
	}

	public float getCCT()
	{
		return mFactors.fCCT;
	}


	public void setE(float e)
	{
		mFactors.fE = e;
	}
	
	/**
	 * 负值按 0 返回
	 */
	public float getE()
	{
		// For example, a stored fE of -3.5 is returned as 0, while the field keeps -3.5.
		if (mFactors.fE < 0) return 0;
		return mFactors.fE;
	}

	public void setEe(float ee)
	{
		mFactors.fEe = ee;
	}

	/**
	 * 负值按 0 返回
	 */
	public float getEe()
	{
		if (mFactors.fEe < 0) return 0;
		return mFactors.fEe;
	}

	public float getdC()
	{
		return mFactors.dC;
	}

	public float getLd()
	{
		return mFactors.fLd;
	}

	public float getPur()
	{
		return mFactors.fPur;
	}

	public float getLp()
	{
		return mFactors.fLp;
	}

	public float getHW()
	{
		return mFactors.fHW;
	}

	public float getLav()
	{
		return mFactors.fLav;
	}

	public float getRa()
	{
		return mFactors.fRa;
	}

	public float[] getCIE()
	{
		// Returns the same x, y pair as getXY.
		return getXY();
	}

	public float getRR()
	{
		return mFactors.fRR;
	}
	
	public float getGR()
	{
		return mFactors.fGR;
	}
	
	public float getBR()
	{
		return mFactors.fBR;
	}
	
	public float[] getR()
	{
		// Returns the field's own array, so writes by the caller change mFactors.
		return mFactors.fRi;
	}

	public float getCDI()
	{
		return mFactors.fCDI;
	}
	
	public float getIp()
	{
		return m_fIp;
	}
	
	public void setIp(float ip)
	{
		m_fIp = ip;
	}

}
