/*
 * Estimates a 3D position in millimetres for the midpoint between two eyes from their normalized
 * image coordinates, using a pinhole camera model. The constructor builds the intrinsic matrix
 * from focal length, sensor size and image size and stores its inverse. convert maps the eye
 * midpoint through that inverse to a ray and scales it by a depth derived from the eye spacing.
 * The determinant, minor, invert and transpose helpers exist to produce that inverse.
 */
package com.ixlavio.qas;

public class EyeCoordinateConverter {
    private float focalLengthMm;
    private float sensorWidthMm;
    private float sensorHeightMm;
    private int imageWidth;
    private int imageHeight;
    /**
     * Holds the inverse of the intrinsic matrix, so convert turns pixels into normalized camera
     * coordinates with one multiply.
     */
    private float[][] cameraMatrix;

    /**
     * The sole metric reference from which depth is recovered.
     */
    private static final float REAL_EYE_DISTANCE_MM = 65.f;

    public static class Point3D {
        public float x, y, z; // 3D 座標（單位：mm）

        public Point3D(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public String toString() {
            return String.format("X=%.2f, Y=%.2f, Z=%.2f", x, y, z);
        }
    }

    public EyeCoordinateConverter(float focalLengthMm, float sensorWidthMm, float sensorHeightMm,
                                  int imageWidth, int imageHeight) {
        this.focalLengthMm = focalLengthMm;
        this.sensorWidthMm = sensorWidthMm;
        this.sensorHeightMm = sensorHeightMm;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        buildCameraMatrix();
    }

    /**
     * 用相機參數建立內參矩陣
     */
    private void buildCameraMatrix() {
        // 準備相機內參矩陣 3x3
        float fx = (focalLengthMm / sensorWidthMm) * imageWidth;
        // Converts focal length from millimetres to pixels: 4 mm on a 4.8 mm-wide sensor at 640 px
        // gives fx of about 533.3. The principal point is placed at the image centre.
        float fy = (focalLengthMm / sensorHeightMm) * imageHeight;
        float cx = imageWidth / 2f;
        float cy = imageHeight / 2f;

        float[][] arrayCameraMatrix = new float[][]{
                {fx, 0, cx},
                {0, fy, cy},
                {0, 0, 1}
        };

        arrayCameraMatrix =  invert(arrayCameraMatrix);

        this.cameraMatrix = arrayCameraMatrix;
    }

    /**
     * 主方法：從兩個通道的 eye bbox 算出 3D 座標
     * @param leftX (0~1)
     * @param leftY   (0~1)
     * @param rightX (0~1)
     * @param rightY(0~1)
     * @return Point3D（單位：mm）
     */
    public Point3D convert(float leftX, float leftY,
                           float rightX, float rightY) {
        // 中心點
        double cx =0.5 * (leftX * imageWidth + rightX * imageWidth);
        double cy = 0.5 * (leftY * imageHeight + rightY * imageHeight);

        // 將像素座標點轉換為歸一化座標
        float[] pt2D = new float[]{
                (float) (cameraMatrix[0][0] * cx + cameraMatrix[0][1] * cy + cameraMatrix[0][2]),
                (float) (cameraMatrix[1][0] * cx + cameraMatrix[1][1] * cy + cameraMatrix[1][2]),
                (float) (cameraMatrix[2][0] * cx + cameraMatrix[2][1] * cy + cameraMatrix[2][2])
        };

        // The horizontal span between leftX and rightX is taken as the eye distance, as a
        // fraction of image width. If the two are equal, the double division below gives infinity
        // rather than an exception.
        float deltaPixel = Math.abs(leftX - rightX);
        // 係数 = (焦距 * 现实中两眼间距) / (两眼在归一化平面的间距)
        double scaleFactor = (focalLengthMm * REAL_EYE_DISTANCE_MM) / (deltaPixel * sensorWidthMm);


        // 反投影到 3D 空間（假設物體在相機平面前）
        float factor = (float) scaleFactor;
        // Z is the scale factor and X, Y scale the ray. For a 640x480 image, 4 mm focal length and
        // 4.8 mm sensor width, eyes at x 0.4 and 0.6 with y 0.5 give midpoint (320, 240), ray (0,
        // 0, 1) and depth 4*65/(0.2*4.8), about 270.8 mm.
        float[] pt3D = new float[]{pt2D[0] * factor, pt2D[1] * factor,  factor};

        return new Point3D(pt3D[0], pt3D[1], pt3D[2]);
    }

    // 取得除xy所在行列以外的矩陣
    private float[][] minorMatrix(float[][] A, int x, int y) {
        // x and y are 1-based: rows before x-1 keep their index and later ones shift by one, so
        // for a 3x3 matrix x=1, y=2 keeps rows 1,2 and columns 0,2.
        float factor[][] = new float[A.length - 1][A[0].length - 1];
        for (int i = 0; i < factor.length; i++) {
            int row = i < x - 1 ? i  : i + 1;
            for (int j = 0; j < factor[0].length; j++) {
                int col = j < y - 1 ? j : j + 1;
                factor[i][j] = A[row][col];
            }
        }
        return factor;
    }

    // 遞迴 計算方陣的值
    private float determinant(float[][] A) {
        // 二階方陣
        if (A.length == 2) {
            return ((A[0][0] * A[1][1]) - (A[0][1] * A[1][0]));
        }
        // Cofactor expansion along the first row with alternating signs, recursing down to the 2x2
        // case; for the intrinsic matrix the result is fx*fy.
        float[] temp = new float[A.length];
        // 取得第一列每個數的最小矩陣值
        for (int i = 0; i < A.length; i++) {
            if (i % 2 == 0) {
                temp[i] = A[0][i] * determinant(minorMatrix(A, 1, i + 1));
            } else {
                temp[i] = -A[0][i] * determinant(minorMatrix(A, 1, i + 1));
            }
        }
        float sum = 0;
        for (int i = 0; i < temp.length; i++) {
            sum += temp[i];
        }
        return sum;
    }

    // 取得反矩陣
    private float[][] invert(float[][] fa) {
        float result[][] = new float[fa.length][fa[0].length];
        float det = determinant(fa);
        // Each entry is a signed minor over det, giving the cofactor matrix scaled by 1/det;
        // transposing it yields the inverse. A zero det makes the entries infinite or NaN.
        for (int i = 0; i < fa.length; i++) {
            for (int j = 0; j < fa[0].length; j++) {
                // 代數餘子式 //(伴隨矩陣)
                if ((i + j) % 2 == 0) {
                    result[i][j] = determinant(minorMatrix(fa, i + 1, j + 1)) / det;
                } else {
                    result[i][j] = -determinant(minorMatrix(fa, i + 1,j + 1)) / det;
                }
            }
        }
        return trans(result);
    }

    // 將矩陣做轉置
    private float[][] trans(float[][] result){
        float temp[][] = new float[result[0].length][result.length];
        for(int i=0;i<result.length;i++){
            for(int j=0;j<result[0].length;j++){
                temp[j][i] = result[i][j];
            }
        }
        return temp;
    }
}
