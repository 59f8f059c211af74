package com.bellemex.beauty.face;

/**
 * MediaPipe Face Mesh（468 点 + 10 个虹膜点）各部位的下标表。
 *
 * <p>LEFT 指含网格点 33/133 的那只眼（画面左侧），其虹膜点为 468..472；RIGHT 指含 263/362 的那只，
 * 虹膜点为 473..477，与 {@link SameFrameTracker} 合成虹膜点时的顺序一致。轮廓按环序排列。
 */
public final class Landmarks {

    /** 脸部外轮廓（自额顶 10 起顺时针一圈）。 */
    public static final int[] FACE_OVAL = {
            10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379, 378,
            400, 377, 152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21,
            54, 103, 67, 109};

    /** 眼睑轮廓，自外眼角 33 起经下眼睑到内眼角 133，再经上眼睑回来。 */
    public static final int[] LEFT_EYE = {
            33, 7, 163, 144, 145, 153, 154, 155, 133, 173, 157, 158, 159, 160, 161, 246};

    /** 眼睑轮廓，自外眼角 263 起经下眼睑到内眼角 362，再经上眼睑回来。 */
    public static final int[] RIGHT_EYE = {
            263, 249, 390, 373, 374, 380, 381, 382, 362, 398, 384, 385, 386, 387, 388, 466};

    /** 眉毛（上缘 + 下缘），在 LEFT_EYE 上方。 */
    public static final int[] LEFT_BROW = {46, 53, 52, 65, 55, 70, 63, 105, 66, 107};

    /** 眉毛（上缘 + 下缘），在 RIGHT_EYE 上方。 */
    public static final int[] RIGHT_BROW = {276, 283, 282, 295, 285, 300, 293, 334, 296, 336};

    /** 外唇线，自嘴角 61 起经下唇到嘴角 291，再经上唇回来。 */
    public static final int[] LIPS_OUTER = {
            61, 146, 91, 181, 84, 17, 314, 405, 321, 375, 291, 409, 270, 269, 267, 0,
            37, 39, 40, 185};

    /** 虹膜：中心 + 4 个边界点。 */
    public static final int[] LEFT_IRIS = {468, 469, 470, 471, 472};
    public static final int[] RIGHT_IRIS = {473, 474, 475, 476, 477};

    /** 取肤色参考的点：两颊、额头中部、鼻梁两侧。 */
    public static final int[] SKIN_SAMPLE_POINTS = {50, 280, 101, 330, 151, 108, 337, 205, 425};

    private Landmarks() {}
}
