/*
 * Applies a 256-by-256 correction matrix to a 256-value input vector. loadDmat fills the matrix
 * from a text file, and SLC_ObnoFenCorrection multiplies the input by it, adding into Yc. loadDmat
 * must run first, or every product uses zeros. Yc is set to zero only in the constructor, so each
 * further correction call adds onto the previous sums.
 */
package ObnoFen;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ObnoFenKiller {

	private int size;
	
	private double [][] dmatrix;
	public double[] Yc;
	
	public ObnoFenKiller()
	{
		size = 256;
		// Every matrix entry starts at zero, so a file with fewer than 65536 lines leaves its
		// later entries at zero.
		dmatrix = new double[size][size];
		Yc = new double[size];
		for (int i = 0; i < size; i++) {
			Yc[i] = 0;
		}
	}
	
	public boolean loadDmat(String filePath,int fileLength) {
		File file = new File(filePath);
		InputStream ins;
		BufferedReader reader;
		String temp;
		int index = 0;
		try {
			if (file.exists() == false) {
				System.out.println("ERROR: ObnoFenKiller: Dmat.dat file not found!\n");
				return false;
			}
			System.out.println("Reading Dmat matrix file, please wait...\n");
			ins = new BufferedInputStream(new FileInputStream(file));
			try {

			reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
			// one value per line, stored row by row
			while ((temp = reader.readLine()) != null) {
				// This splits the flat line index into row and column, row by row. For example,
				// index 257 gives i = 1 and j = 1.
				int i = index / size;
				int j = index -i*size;
				// Parse errors and lines past 65536 both throw, which the outer catch turns into
				// false.
				dmatrix[i][j] = Double.parseDouble(temp);
				index++;
			}
			reader.close();
			} finally {
				ins.close();
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	public boolean SLC_ObnoFenCorrection(double[] input) {
		// Longer input is accepted, and only its first 256 values are used.
		if (input.length<size) {
			System.out.println("Input vector length error! ");
			return false;
		}
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < size; j++) {
				Yc[i] += input[j] * dmatrix[i][j];
			}
		}
		return true;
	}
	
}
