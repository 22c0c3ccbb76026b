import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Build step: writes the large asset tables that are computed from small ones, so they need not be
 * kept in the repository. Usage: java MakeTables.java ASSETS_DIR OUT_DIR. It reads ASSETS_DIR/Calc_Color.xyz
 * (CIE 1931 2° colour matching functions) and writes into OUT_DIR:
 * ATable.dat   the Planckian locus in CIE 1960 u,v, 1000 to 28750 K in 1 K steps (27751 rows);
 * xy001.ex     the spectral locus x,y from 380 to 780 nm in 0.01 nm steps (40001 rows);
 * Dmat_high.dat the default stray-light matrix of a 288-pixel meter: identity, one value per line.
 */
public class MakeTables {

	public static void main(String[] args) throws IOException {
		byte[] raw = new byte[2825 * 4];
		DataInputStream in = new DataInputStream(new FileInputStream(args[0] + "/Calc_Color.xyz"));
		in.readFully(raw);
		in.close();
		ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
		float[] f = new float[2825];
		for (int i = 0; i < f.length; i++)
			f[i] = bb.getFloat();
		// 81 x,y,z triples at 5 nm first, and 401 at 1 nm at the end of the file
		int fine = 2825 - 401 * 3;

		// Planck sampled at 5 nm with c2 = 1.4388e-2 m·K, the same sums as the CCT refinement in
		// LibCalcColor_Android; the constant c1 cancels in u, v.
		PrintWriter a = new PrintWriter(args[1] + "/ATable.dat", "US-ASCII");
		for (int t = 1000; t <= 28750; t++) {
			double sx = 0, sy = 0, sz = 0;
			for (int i = 0; i < 81; i++) {
				double wl = (380 + 5 * i) * 1e-9;
				double p = 1.0 / Math.pow(wl, 5) / (Math.exp(1.4388e-2 / (t * wl)) - 1);
				sx += p * f[i * 3];
				sy += p * f[i * 3 + 1];
				sz += p * f[i * 3 + 2];
			}
			double d = sx + 15 * sy + 3 * sz;
			a.printf(Locale.ROOT, "%6d %10.8f %10.8f\n", t, 4 * sx / d, 6 * sy / d);
		}
		a.close();

		// The 1 nm functions interpolated linearly to 0.01 nm.
		PrintWriter xy = new PrintWriter(args[1] + "/xy001.ex", "US-ASCII");
		for (int i = 0; i <= 40000; i++) {
			int n = Math.min(i / 100, 399);
			double r = (i - n * 100) / 100.0;
			double[] c = new double[3];
			for (int k = 0; k < 3; k++)
				c[k] = f[fine + n * 3 + k] * (1 - r) + f[fine + (n + 1) * 3 + k] * r;
			double s = c[0] + c[1] + c[2];
			xy.printf(Locale.ROOT, "%6.2f %6.4f %6.4f\n", 380 + i / 100.0, c[0] / s, c[1] / s);
		}
		xy.close();

		PrintWriter m = new PrintWriter(args[1] + "/Dmat_high.dat", "US-ASCII");
		for (int i = 0; i < 288; i++)
			for (int j = 0; j < 288; j++)
				m.print(i == j ? "1\n" : "0\n");
		m.close();
	}
}
