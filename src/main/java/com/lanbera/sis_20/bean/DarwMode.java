/*
 * Plain data holder for one named drawing mode: a name, paired X and Y point arrays, an extra
 * xy_sm array, selection flags, and the coefficients a11, a12, a22, x0, y0 and SDCM kept for the
 * ellipse case. It has no logic beyond getters and setters. Each array setter keeps the caller's
 * array reference, so later changes to that array show through the getter.
 */
package com.lanbera.sis_20.bean;

/**
 * 根据画图设置的类
 * **/
public class DarwMode {
	//属性
		private boolean iselect=false;
		public boolean isIselect() {
			return iselect;
		}
		public void setIselect(boolean iselect) {
			this.iselect = iselect;
		}
		private boolean ischeck = false;
		public boolean isIscheck() {
			return ischeck;
		}
		public void setIscheck(boolean ischeck) {
			this.ischeck = ischeck;
		}
		private String modeName;//模式名
		private Float X[];//模式X点集合
		private Float Y[];//模式Y点集合
		private Float[] xy_sm;
		/**
		 * These Boolean wrappers start as false, but their setters accept null. Unboxing a null
		 * result of getIschoose or getIsellipse in a condition throws NullPointerException.
		 */
		private Boolean ischoose = false;//是否是要显示的
		private Boolean isellipse = false;//是否是椭圆
		//椭圆所需的公式
		private float a11;
		/**
		 * The ellipse coefficients are primitives and read 0 until they are set.
		 */
		private float a12;
		private float a22;
		private float x0;
		private float y0;
		private float SDCM;
		//set get
		public String getModeName() {
			return modeName;
		}
		public void setModeName(String modeName) {
			this.modeName = modeName;
		}
		public Float[] getX() {
			return X;
		}
		public void setX(Float X[]) {
			this.X = X;
		}
		public Float[] getY() {
			return Y;
		}
		public void setY(Float Y[]) {
			this.Y = Y;
		}
		public Boolean getIschoose() {
			return ischoose;
		}
		public void setIschoose(Boolean ischoose) {
			this.ischoose = ischoose;
		}
		public Boolean getIsellipse() {
			return isellipse;
		}
		public void setIsellipse(Boolean isellipse) {
			this.isellipse = isellipse;
		}
		public float getA11() {
			return a11;
		}
		public void setA11(float a11) {
			this.a11 = a11;
		}
		public float getA12() {
			return a12;
		}
		public void setA12(float a12) {
			this.a12 = a12;
		}
		public float getA22() {
			return a22;
		}
		public void setA22(float a22) {
			this.a22 = a22;
		}
		public float getX0() {
			return x0;
		}
		public void setX0(float x0) {
			this.x0 = x0;
		}
		public float getY0() {
			return y0;
		}
		public void setY0(float y0) {
			this.y0 = y0;
		}
		public float getSDCM() {
			return SDCM;
		}
		public void setSDCM(float sDCM) {
			SDCM = sDCM;
		}
		public Float[] getXy_sm() {
			return xy_sm;
		}
		public void setXy_sm(Float[] xy_sm) {
			this.xy_sm = xy_sm;
		}
}
