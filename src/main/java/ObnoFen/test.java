/*
 * Loads the matrix from a fixed path and corrects a vector of 256 ones; the two extra slots stay
 * zero. It prints Yc only if loading worked, and each printed value is then a row sum of the
 * matrix.
 */
package ObnoFen;

public class test {
	public static void main(String[] args) {
		// 定义一个StrayLightKiller对象
		ObnoFenKiller killer = new ObnoFenKiller();
		// 加载D_mat文件
		boolean is = killer.loadDmat("E:\\Dmat.dat", 256);
		// 定义一个double类型的输入数组
		double[] input = new double[258];
		// 初始化输入数据
		for (int i = 0; i < 256; i++) {
			input[i] = 1.0;
		}
		// 杂散光阵列校正
		killer.SLC_ObnoFenCorrection(input);
		// 判断加载文件的结果
		if (is) {
			// 遍历并输出结果
			for (int i = 0; i < 256; i++) {
				System.out.println(killer.Yc[i]);
			}
		} else {
			System.out.println("Dmat loading failed!");
		}
	}
}
