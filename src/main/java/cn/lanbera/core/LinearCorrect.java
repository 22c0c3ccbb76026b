/*
 * Holds two piecewise-linear correction tables, one for high gear (gearRate 0) and one for low
 * gear (any other value), each a list of AD points with a correction factor sorted by AD.
 * loadModePhe fills a table from text rows of two numbers, saveModePhe writes one under
 * spicMeter's current directory with a -1 -1 end row, and getModePhe flattens a table.
 * correctADbyNewtonInt multiplies an AD value by the factor interpolated between neighbouring
 * points, but only when spicMeter enables linear correction and the chosen table is non-empty.
 */
package cn.lanbera.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LinearCorrect {
	/**
	 * The leading slash lets these be appended straight to a directory path.
	 */
	private final String FILE_NAME_HIGH = "/ModePhe_High.dat";
	private final String FILE_NAME_LOW = "/ModePhe_Low.dat";
	private final String TAG = "LinearCorrect";
	private SPICMeterCalc spicMeter = null;

	private ArrayList<PheNode> mPheListofHigh = new ArrayList<PheNode>();
	private ArrayList<PheNode> mPheListofLow = new ArrayList<PheNode>();

	/**
	 * One table row: the AD point and its factor, both non-negative once loaded, since loadModePhe
	 * stops at negatives.
	 */
	private final class PheNode
	{
		float ad;
		float correctK; // 修正系数
	}
	/**
	 * Sorts ascending by AD; calcAD2CorrectK relies on this order to find the segment holding an
	 * input.
	 */
	private final class ComparatorPheNode
			implements
			Comparator<PheNode>
	{
		// 按ad值从小到大排序
		public int compare(PheNode arg0, PheNode arg1)
		{
			int comparison = 0;

			comparison = Float.valueOf(arg0.ad)
					.compareTo(arg1.ad);

			return comparison;

		}
	}
	public LinearCorrect(SPICMeterCalc tmpSpicMeter)
	{
		spicMeter = tmpSpicMeter;
	}
	/**
	 * Loads only the high table; the low table is filled only by calling loadModePhe with a
	 * non-zero gearRate.
	 */
	public void loadLinearCorrectFile(String dir) {
		String fileName = null;

		fileName = this.FILE_NAME_HIGH;
		String fileName2 = dir + fileName;
		File ff = new File(fileName2);
        int gearRate = 0;
		this.loadLinearCorrectFile(ff, gearRate);
	}
	/**
	 * A missing file returns false and leaves the earlier table as it was, because clearing
	 * happens only inside loadModePhe.
	 */
	private boolean loadLinearCorrectFile(File fileName, int gearRate) {
		if (fileName == null) {
			return false;
		}
		FileInputStream fainput = null;
		try {
			fainput = new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "Didn't find ModePhe file! GR=" + gearRate);
			return false;
		}
        return loadModePhe(fainput, gearRate);
	}

	/**
	 * gearRate 0 selects the high table and any other value the low table. The table is cleared
	 * first, so a stream with no valid rows leaves it empty. Returns true when the stream is
	 * non-null and read without an I/O error.
	 */
	public boolean loadModePhe(InputStream mInputStream, int gearRate) {
		if (mInputStream == null) {
			return false;
		}

		if (gearRate == 0) {
			this.mPheListofHigh.clear();
		} else {   //Low gear
			this.mPheListofLow.clear();
		}

		InputStreamReader mInputStreamReader = new InputStreamReader(mInputStream);
		BufferedReader mBufferedReader = new BufferedReader(mInputStreamReader);
		boolean read = true;
		try {
			String tempString;
			while ((tempString = mBufferedReader.readLine()) != null) {
				// The first space splits the row; a tab is tried when there is no space or the
				// line starts with one. A row with no separator after its first character ends
				// reading, keeping rows already added.
				int offset = tempString.indexOf(' ');
				if (offset <= 0) {
					offset = tempString.indexOf('\t');
				}
				if (offset <= 0) {
					break;
				}
				String ad = tempString.substring(0, offset);
				String k = tempString.substring(offset + 1, tempString.length());

				PheNode mPheNode = new PheNode();
				try {
					mPheNode.ad = Float.parseFloat(ad);
					mPheNode.correctK = Float.parseFloat(k);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					Log.w("LinearCorrect", "loadModePhe format error!");
					break;
				}
				// Negative values end the table, which is how the -1 -1 row written by saveModePhe
				// marks its end.
				if (mPheNode.ad < 0 || mPheNode.correctK < 0) {
					break;
				}
				if (gearRate == 0) {
					mPheListofHigh.add(mPheNode);
				} else {
					mPheListofLow.add(mPheNode);
				}

			}
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.w("LinearCorrect", "loadModePhe io error1!");
			read = false;
		}
		try {
			mBufferedReader.close();
		} catch (IOException e) {
			Log.w("LinearCorrect", "loadModePhe io error2!");
			e.printStackTrace();
		}

		// Sorting after reading makes row order in the file irrelevant; Collections.sort is
		// stable, so equal AD values keep file order.
		if (gearRate == 0) {
			Collections.sort(this.mPheListofHigh, new ComparatorPheNode());
		} else {
			Collections.sort(this.mPheListofLow, new ComparatorPheNode());
		}

		return read;
	}

	/**
	 * Writes pairs from the flat array, e.g. {0,1,100,1.02} gives rows 0.0 1.0, 100.0 1.02 and
	 * -1.0 -1.0. A null array writes only the end row, which loads back as an empty table; an odd
	 * length returns false without touching the file. The in-memory table is not changed.
	 */
	public boolean saveModePhe(float[] OneArrayDataIn, int gearRate) {

		float[] OneArrayData = null;
		if (OneArrayDataIn == null) {
			OneArrayData = new float[2];
			OneArrayData[0] = -1;
			OneArrayData[1] = -1;
		} else if (OneArrayDataIn.length % 2 != 0) {
			Log.e(TAG, "saveModePhe,dataIn == null||dataIn.length % 2 != 0");
			return false;
		} else {
			OneArrayData = new float[OneArrayDataIn.length + 2];
			for (int i = 0; i < OneArrayData.length; i++) {
				if (i < OneArrayDataIn.length) {
					OneArrayData[i] = OneArrayDataIn[i];
				} else {
					OneArrayData[i] = -1;
				}
			}
		}

        String fileName = null;
        String currentDir = spicMeter.mFilemanager.getCurrentDir();
        if (gearRate == 0) { //high gear
            fileName = currentDir + this.FILE_NAME_HIGH;
        } else { //low gear
            fileName = currentDir + this.FILE_NAME_LOW;
        }

		File mFile = new File(fileName);

		try {
			// An existing file is truncated by the stream opened next.
			mFile.createNewFile();
		} catch (IOException e1) {
			Log.e(TAG, "saveModePhe io error1!");
			return false;
		}
		FileOutputStream mFileOutputStream = null;
		try {
			mFileOutputStream = new FileOutputStream(mFile);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "saveModePhe io error2!");
			return false;
		}
		OutputStreamWriter mOutputStreamWriter = null;
		mOutputStreamWriter = new OutputStreamWriter(mFileOutputStream);
		boolean saved = true;
        try {
            for (int i = 0; i < OneArrayData.length / 2; i++) {
                mOutputStreamWriter.write(OneArrayData[i * 2] + " " + OneArrayData[i * 2 + 1] + "\r\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "saveModePhe io error3!");
            e.printStackTrace();
            saved = false;
        }
        try {
			mOutputStreamWriter.close();
		} catch (IOException e) {
			Log.w(TAG, "saveModePhe io error4!");
			e.printStackTrace();
			saved = false;
		}

		return saved;
	}

	/**
	 * Returns every node as flat pairs. For example, (0,1),(100,1.02) gives {0,1,100,1.02}. Returns
	 * null when there is at most one node.
	 */
	public float[] getModePhe(int gearRate) {

		if (gearRate == 0) {
			if (this.mPheListofHigh.size() <= 1) {
				Log.e(TAG, "getModePhe null");
				return null;
			}
			float[] OneArrayData = new float[mPheListofHigh.size() * 2];
			for (int i = 0; i < mPheListofHigh.size(); i++) {
				OneArrayData[i * 2] = mPheListofHigh.get(i).ad;
				OneArrayData[i * 2 + 1] = mPheListofHigh.get(i).correctK;
			}
			return OneArrayData;
		} else {
			if (this.mPheListofLow.size() <= 1) {
				Log.e(TAG, "getModePhe null");
				return null;
			}
			float[] OneArrayData = new float[mPheListofLow.size() * 2];
			for (int i = 0; i < mPheListofLow.size(); i++) {
				OneArrayData[i * 2] = mPheListofLow.get(i).ad;
				OneArrayData[i * 2 + 1] = mPheListofLow.get(i).correctK;
			}
			return OneArrayData;
		}

	}


	/**
	 *
	 * @param ad 输入的AD值。
	 * @param gearRate 0:high gear 1:Low gear
	 * @return 返回修正后的值。当没有修正系数文件存在时，返回原来的ad值。
	 */
	public float correctADbyNewtonInt(float ad, int gearRate) {
		float  ret = 0.0f;
        // A table with a single node gets factor 1.0 from calcAD2CorrectK, so ad comes back
        // unchanged.
        if (spicMeter.isUseLinearCorrect()) {
            List<PheNode> pheList = null;
            if (gearRate == 0) {//high gear
                pheList = this.mPheListofHigh;
                if (this.mPheListofHigh.isEmpty()) {
                    return ad;
                }
            } else {//Low gear
                pheList = this.mPheListofLow;
                if (this.mPheListofLow.isEmpty()) {
                    return ad;
                }
            }
            if (pheList == null) {
                return ad;
            }

            float correctedADK = calcAD2CorrectK(pheList, ad);
            ret = ad * correctedADK;
        }
        else {
            ret = ad;
        }
		return ret;
	}

	/**
	 * Picks the segment whose right node is the first interior node at or above ad, otherwise the
	 * last segment; ad outside the table is extrapolated from an end segment. With nodes
	 * (0,1),(100,1.02),(200,1.05): ad 50 stops at i=1, lamda 0.5, factor 1.01; ad 150 falls to
	 * (100,1.02)-(200,1.05), lamda 0.5, factor 1.035, so correctADbyNewtonInt returns 155.25.
	 */
	private float calcAD2CorrectK(List<PheNode> pheList, float ad) {
		if (pheList.size() < 2) {
			return 1.0F;
		}
		int indexRigth = 1;
		int indexLeft = 0;
		// With exactly two nodes the loop body never runs and the initial segment 0 to 1 is used.
		for (int i = 1; i <= pheList.size() - 2; i++) {   //从第1个节点到倒数第二个节点，假设链表中至少有2个以上的节点
			if (ad <= pheList.get(i).ad ) {
				indexRigth = i;
				indexLeft = indexRigth - 1;
				break;
			} else {
				indexRigth = pheList.size() - 1;  //当不属于其他区间时，归入最后的区间中（包括最后一个节点）
				indexLeft = indexRigth - 1;
			}
		}
		float k = pheList.get(indexRigth).correctK - pheList.get(indexLeft).correctK;
		float lamda = (ad - pheList.get(indexLeft).ad) / (pheList.get(indexRigth).ad - pheList.get(indexLeft).ad);
		return pheList.get(indexLeft).correctK + k * lamda;
	}

}
