/*
 * Eye detector that runs two stages per frame: Kyle_detect first finds latched left and right eye
 * boxes, then Pupil_detect_float locates a point inside each box. create must run before detect. A
 * listener must be set before detect succeeds, since both points are passed to it on every hit.
 */
package com.bellemex.eyez;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;

import com.bellemex.eyez.detect.Pupil_detect_float;
import com.bellemex.eyez.internal.DeltaTime_tool;

public class Detect_IR implements BaseEyeDetector {

    private EyeDetectionListener eyeInfo = null;
    private PointF left;
    private PointF right;
    private Context context;
	private Kyle_detect kyleDetect;
	private Pupil_detect_float pupilDetect;
	private int countPupil=0;
	public Detect_IR(Context context) {
	    // Placeholder points, replaced on the first frame where both eye boxes are found.
	    left =  new PointF(0.5f,0.5f);
		right =  new PointF(0.6f,0.5f);
		this.context = context;
        deltaTimeTool = new DeltaTime_tool();
		
	}
	@Override
    public void create() {
		kyleDetect = new Kyle_detect(context);
        pupilDetect = new Pupil_detect_float(context);
    }
    @Override
    public boolean detect(FrameData frame) {
        // Reset on each call so a miss on this frame never reuses an earlier hit.
        countPupil = 0;
        if (kyleDetect.detect(frame)) {
            Rect rL = kyleDetect.latched_boxL;
            Rect rR = kyleDetect.latched_boxR;
            left  = pupilDetect.detect(frame, rL.left,  rL.top, rL.width(), rL.height());
            right = pupilDetect.detect(frame, rR.left,  rR.top, rR.width(), rR.height());
            countPupil = 2;
        }
		if (countPupil == 2) {
		    eyeInfo.onEyeDetected(left,right);
			return true;
		}
		return false;
    }

    @Override
    public void release() {
		// The null checks let release run even if create was never called.
		if (pupilDetect != null) {
			pupilDetect.release();
		}
		if (kyleDetect != null) {
			kyleDetect.release();
		}
	}
    @Override
    public void setEyeDetectionListener(EyeDetectionListener eyeInfo) {
        this.eyeInfo=eyeInfo;
    }
 
    private DeltaTime_tool deltaTimeTool;
}
