/*
 * Shows the meeting "more" bottom sheet with hand raise, layout switch, camera flip, beauty,
 * mirror and speaker controls. The host passes the current states through newInstance, which
 * stores them as fragment arguments so they survive re-creation. onViewCreated reads them back to
 * set icons, labels and switches. Each tap is reported to a Listener looked up at tap time, first
 * the parent fragment and then the activity. Tile taps also close the sheet, while the two switch
 * rows leave it open so they can be flipped again.
 */
package com.bellemex.im.ui.meeting;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bellemex.im.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.switchmaterial.SwitchMaterial;

/** 会议“更多”菜单底部弹窗。 */
public class MeetingMoreSheet extends BottomSheetDialogFragment {

    /**
     * Implemented by the parent fragment or the activity showing the sheet; there is no setter for
     * registering a listener directly.
     */
    public interface Listener {
        void onMirrorChanged(boolean enabled);
        void onSpeakerChanged(boolean enabled);
        void onToggleHand();
        void onToggleLayout();
        void onFlipCamera();
        void onOpenBeauty();
    }

    private static final String ARG_MIRROR = "mirror";
    private static final String ARG_SPEAKER = "speaker";
    private static final String ARG_HAND = "hand";
    private static final String ARG_GALLERY = "gallery";

    public static MeetingMoreSheet newInstance(boolean mirror, boolean speaker,
                                               boolean handRaised, boolean galleryMode) {
        MeetingMoreSheet f = new MeetingMoreSheet();
        Bundle args = new Bundle();
        args.putBoolean(ARG_MIRROR, mirror);
        args.putBoolean(ARG_SPEAKER, speaker);
        args.putBoolean(ARG_HAND, handRaised);
        args.putBoolean(ARG_GALLERY, galleryMode);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_sheet_meeting_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When arguments are missing, mirror, hand and gallery default to off and speaker defaults
        // to on. Speaker is true both when the bundle is null and when its key is absent.
        Bundle a = getArguments();
        boolean mirror = a != null && a.getBoolean(ARG_MIRROR, false);
        boolean speaker = a == null || a.getBoolean(ARG_SPEAKER, true);
        boolean handRaised = a != null && a.getBoolean(ARG_HAND, false);
        boolean galleryMode = a != null && a.getBoolean(ARG_GALLERY, false);

        ImageView icHand = view.findViewById(R.id.icHand);
        TextView lblHand = view.findViewById(R.id.lblHand);
        int accentColor = ContextCompat.getColor(requireContext(), R.color.im_mtg_accent);
        int iconColor = ContextCompat.getColor(requireContext(), R.color.im_on_surface);
        // A raised hand gets the accent tint and the lower-hand label; otherwise the icon uses the
        // normal on-surface color and the raise-hand label.
        icHand.setImageTintList(ColorStateList.valueOf(handRaised ? accentColor : iconColor));
        lblHand.setText(handRaised ? R.string.meeting_hand_down : R.string.meeting_raise_hand);
        view.findViewById(R.id.tileHand).setOnClickListener(v -> {
            Listener l = getListener(); if (l != null) l.onToggleHand();
            dismiss();
        });

        ImageView icLayout = view.findViewById(R.id.icLayout);
        TextView lblLayout = view.findViewById(R.id.lblLayout);
        // The tile offers the layout a tap switches to: in gallery mode it shows the speaker icon
        // and label, otherwise the grid ones.
        icLayout.setImageResource(galleryMode ? R.drawable.ic_view_speaker : R.drawable.ic_view_grid);
        lblLayout.setText(galleryMode ? R.string.meeting_layout_speaker : R.string.meeting_layout_gallery);
        view.findViewById(R.id.tileLayout).setOnClickListener(v -> {
            Listener l = getListener(); if (l != null) l.onToggleLayout();
            dismiss();
        });

        view.findViewById(R.id.tileFlip).setOnClickListener(v -> {
            Listener l = getListener(); if (l != null) l.onFlipCamera();
            dismiss();
        });

        view.findViewById(R.id.tileBeauty).setOnClickListener(v -> {
            Listener l = getListener(); if (l != null) l.onOpenBeauty();
            dismiss();
        });

        SwitchMaterial mirrorSwitch = view.findViewById(R.id.switchMirror);
        mirrorSwitch.setChecked(mirror);
        // The whole row acts as the toggle: it flips the switch's checked state, reports the new
        // value, and leaves the sheet open.
        view.findViewById(R.id.rowMirror).setOnClickListener(v -> {
            boolean next = !mirrorSwitch.isChecked();
            mirrorSwitch.setChecked(next);
            Listener l = getListener(); if (l != null) l.onMirrorChanged(next);
        });

        SwitchMaterial speakerSwitch = view.findViewById(R.id.switchSpeaker);
        ImageView speakerIcon = view.findViewById(R.id.imgSpeaker);
        TextView speakerStateText = view.findViewById(R.id.tvSpeakerState);
        speakerSwitch.setChecked(speaker);
        applySpeakerUI(speakerIcon, speakerStateText, speaker);
        // Same row-toggle pattern as the mirror row, but it also refreshes the icon and output
        // label before notifying the listener.
        view.findViewById(R.id.rowSpeaker).setOnClickListener(v -> {
            boolean next = !speakerSwitch.isChecked();
            speakerSwitch.setChecked(next);
            applySpeakerUI(speakerIcon, speakerStateText, next);
            Listener l = getListener(); if (l != null) l.onSpeakerChanged(next);
        });
    }

    private void applySpeakerUI(ImageView icon, TextView tv, boolean speaker) {
        icon.setImageResource(speaker ? R.drawable.ic_volume_up : R.drawable.ic_volume_earpiece);
        tv.setText(speaker ? getString(R.string.meeting_audio_output_speaker)
                : getString(R.string.meeting_audio_output_earpiece));
    }

    /**
     * Looked up on every tap rather than cached, so it follows the current parent or activity. It
     * returns null when neither implements Listener, and a tap then only changes the sheet itself.
     */
    private Listener getListener() {
        if (getParentFragment() instanceof Listener) return (Listener) getParentFragment();
        if (getActivity() instanceof Listener) return (Listener) getActivity();
        return null;
    }
}
