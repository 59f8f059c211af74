/*
 * Estimates a 3D position of the point midway between two eyes from their normalized image
 * coordinates, using a pinhole camera model. The constructor turns focal length, sensor size and
 * image size into an intrinsic matrix K and stores its inverse, computed by cofactor expansion and
 * transposition. convert back-projects the eye midpoint through that inverse to a ray. It takes
 * depth from how wide the eyes appear against an assumed 65 mm spacing, then scales the ray by
 * that depth.
 */
package com.bellemex.eyez;

import java.lang.reflect.Array;

public class EyeCoordinateConverter {
    // 需要根据实际相机参数修改的常量

    private final static float REAL_EYE_DISTANCE_MM = 65;  // 人眼间距离，单位：毫米


    private float focalLengthMm;     // 相机焦距，单位：毫米
    private float sensorWidthMm;    // 相机传感器宽度，单位：毫米
    private float sensorHeightMm;   // 相机传感器高度，单位：毫米
    private int imageWidth;          // 图像宽度，单位：像素
    private int imageHeight;         // 图像高度，单位：像素


    // 相机内参矩阵 K 的逆矩阵
    private float[][] cameraMatrix;      // 逆矩阵 K⁻¹

    //单例
    public static volatile EyeCoordinateConverter INSTANCE;
    
    /**
     * 构造函数，初始化相机参数
     * 
     * @param focalLengthMm 相机焦距(毫米)
     * @param sensorWidthMm 相机传感器宽度(毫米)
     * @param sensorHeightMm 相机传感器高度(毫米)
     * @param imageWidth 图像宽度(像素)
     * @param imageHeight 图像高度(像素)
     */
    public EyeCoordinateConverter(float focalLengthMm, float sensorWidthMm, float sensorHeightMm, 
                                 int imageWidth, int imageHeight) {


        this.focalLengthMm = focalLengthMm;
        this.sensorWidthMm = sensorWidthMm;
        this.sensorHeightMm = sensorHeightMm;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        
        // 初始化相机内参矩阵并计算逆矩阵K⁻¹
        buildCameraMatrix();
        
    }
    
    /**
     * 构建相机内参矩阵 K 并保存其逆矩阵
     */
    private void buildCameraMatrix() {
        // 计算焦距像素值
        float fx = this.focalLengthMm / this.sensorWidthMm * this.imageWidth;  // x方向焦距(像素)
        // Focal length in pixels is the lens focal length scaled by pixels per millimetre of
        // sensor, for fx above and fy here; a 4 mm lens on a 6.4 mm wide sensor at 640 px gives fx
        // = 400.
        float fy = this.focalLengthMm / this.sensorHeightMm * this.imageHeight; // y方向焦距(像素)
        
        // 计算主点坐标(图像中心)
        float cx = this.imageWidth / 2.0f;
        // The principal point is taken as the exact image centre, and K has no skew term.
        float cy = this.imageHeight / 2.0f;
        
        // 构建内参矩阵 K
        float[][] K = {
            {fx, 0,  cx},
            {0,  fy, cy},
            {0,  0,  1}
        };
        
        // 计算逆矩阵 K⁻¹
        this.cameraMatrix = invert(K);
    }

    /**
     * Inputs are fractions of the image size (0..1); both eye positions are scaled to pixels and
     * averaged to their midpoint.
     */
    public EyeCoordinateResult convert(float left_x, float  left_y, float  right_x, float  right_y) {
        // 计算两眼平均像素坐标(像素坐标)
        double avgPixelX = (left_x * this.imageWidth + right_x * this.imageWidth) / 2.0;
        double avgPixelY = (left_y * this.imageHeight + right_y * this.imageHeight) / 2.0;
       
        // 将像素坐标转换为齐次坐标
        float[] pixelCoord = new float[3];
        // Multiplying by K inverse gives (u - cx)/fx, (v - cy)/fy and 1; with fx = 400 and cx =
        // 320, a midpoint at u = 400 yields 0.2.
        pixelCoord[0] = (float) (cameraMatrix[0][0] * avgPixelX + cameraMatrix[0][1] * avgPixelY + cameraMatrix[0][2]);
        pixelCoord[1] = (float) (cameraMatrix[1][0] * avgPixelX + cameraMatrix[1][1] * avgPixelY + cameraMatrix[1][2]);
        pixelCoord[2] = (float) (cameraMatrix[2][0] * avgPixelX + cameraMatrix[2][1] * avgPixelY + cameraMatrix[2][2]);
        
        // 计算人眼在图像中的水平间距(归一化坐标)
        float eyeDistancePixels = Math.abs(left_x - right_x);
        
        // 计算Z轴深度(Z_world)
        // 根据三角测量公式: Z = (f * D) / (d * s)
        /*
        Z_world = (focal_length_mm * real_eye_distance_mm) / (eye_distance_pixels * sensor_width_mm)
        f = focal_length_mm       # 焦距(毫米)
        D = real_eye_distance_mm  # 人眼间实际距离(毫米)
        d = eye_distance_pixels   # 图像中的间距(归一化)
        s = sensor_width_mm       # 传感器宽度(毫米)                
         */
        double zWorld = (this.focalLengthMm * EyeCoordinateConverter.REAL_EYE_DISTANCE_MM) 
                         / (eyeDistancePixels * this.sensorWidthMm);
        // 计算X和Y世界坐标
        // 通过将齐次图像坐标乘以 Z_world 得到世界坐标
        double xWorld = pixelCoord[0] * zWorld;
        // Depth uses the eye gap as a fraction of width times sensor width, which is its size on
        // the sensor in millimetres. With f = 4, s = 6.4 and a gap of 0.1, Z = 260 / 0.64 ≈ 406
        // mm, so X = 0.2 × 406 ≈ 81 mm. Equal left_x and right_x divide by zero and give an
        // infinite depth.
        double yWorld = pixelCoord[1] * zWorld;
        
        return new EyeCoordinateResult((float)xWorld, (float)yWorld, (float)zWorld);
    }

    /**
     * 获取3D移动坐标的实例
     */
    public static class EyeCoordinateResult {
        /**
         * Offsets from the optical axis plus depth, in the same millimetre unit as the eye spacing
         * constant.
         */
        public float xMove;
        public float yMove;
        public float zMove;
        
        public EyeCoordinateResult(float xMove, float yMove, float zMove) {
            this.xMove = xMove;
            this.yMove = yMove;
            this.zMove = zMove;
        }
        
        @Override
        public String toString() {
            return String.format("X=%.2f, Y=%.2f, Z=%.2f", xMove, yMove, zMove);
        }
    }

    /**
     * 计算矩阵去掉第a行、第b列后的余子式矩阵
     * @param matrix 矩阵
     * @param a 去掉的行(从1开始)
     * @param b 去掉的列(从1开始)
     * @return 余子式矩阵
     */
    private float[][] minorMatrix(float[][] matrix, int a, int b){
    	// 动态创建一个比原矩阵少1阶的方阵
		float[][] matrixConfactor = (float[][]) Array.newInstance(float.class, matrix.length-1, matrix[0].length-1);
		// The row and column indices a and b are 1-based. Output rows from index a-1 onward read
		// one row further down, and columns likewise skip past b-1, which drops row a and column
		// b.
		for (int i = 0; i< matrixConfactor.length; i++){
			if (i < a - 1){
				for (int j = 0; j< matrixConfactor[i].length; j++){
					if (j < b - 1){
						matrixConfactor[i][j] = matrix[i][j];
					}else{
						matrixConfactor[i][j] = matrix[i][j + 1];
					}
				}
			}else{
				for (int j = 0; j < matrixConfactor[i].length; j++){
					if (j < b - 1){
						matrixConfactor[i][j] = matrix[i + 1][j];
					}else{
						matrixConfactor[i][j] = matrix[i + 1][j + 1];
					}
				}
			}
		}
		return matrixConfactor;
	}
    /**
     * 计算行列式
     *
     * @param matirx 矩阵
     * @return 行列式的值
     */
    private float determinant(float[][] matirx){
    	// 2阶行列式不再递归
    	if (matirx.length == 2){                        // ad-bc
    		// The base case is 2x2; larger matrices recurse on their first-row minors, so a 3x3
    		// costs three 2x2 determinants.
    		return matirx[0][0] * matirx[1][1] - matirx[0][1] * matirx[1][0];
		}
		float sum = 0;
		// 将代数余子式结果存储起来
		float[] result = new float[matirx.length];
		for (int i = 0; i< matirx.length; i++){
			// Signs alternate along the first row, starting positive at column 0, as in a Laplace
			// expansion.
			if (i % 2 == 0){    // i从0还是从1开始决定了首项是加还是减
				result[i] = matirx[0][i] * determinant(minorMatrix(matirx, 1, i + 1));
			}else{
				result[i] = -matirx[0][i] * determinant(minorMatrix(matirx, 1, i + 1));
			}
		}
		// 计算代数余子式结果的和,将其返回
		for (int i = 0; i< matirx.length; i++){
			sum += result[i];
		}
		return sum;
	}

    /**
     * 求逆矩阵
     *
     * @param matrix 矩阵
     */
    private float[][] invert(float[][] matrix){
		float[][] newMatrix = (float[][]) Array.newInstance(float.class, matrix.length, matrix[0].length);
		float det = determinant(matrix);
		for (int i = 0; i< matrix.length; i++){
			for (int j = 0; j< matrix[0].length; j++){
				// 按矩阵公式计算出逆矩阵
				if ((i + j) % 2 == 0){
					// Each entry is the signed minor over the determinant. A zero determinant, as
					// when the focal length is zero, makes every entry infinite or NaN.
					newMatrix[i][j] = determinant(minorMatrix(matrix, i + 1, j + 1)) / det;
				}else{
					newMatrix[i][j] = -determinant(minorMatrix(matrix, i + 1, j + 1)) / det;
				}
			}
		}
        // 上面求得的逆矩阵不是真正的逆矩阵,要将矩阵进行转置
		return trans(newMatrix);
	}

	/**
	 * 矩阵转置
	 *
	 * @param matrix 矩阵
	 */
	private float[][] trans(float[][] matrix) {
		// Allocated with swapped dimensions so that non-square input also transposes correctly.
		float[][] newMatrix = (float[][]) Array.newInstance(float.class, matrix[0].length, matrix.length);
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[0].length; j++) {
				newMatrix[j][i] = matrix[i][j];
			}
		}
		return newMatrix;
	}
}
