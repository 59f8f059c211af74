/*
 * Meeting entry screen with two actions that both open ImHostActivity in meeting mode. Create
 * sends the trimmed, possibly empty title with action "create". Join requires a non-blank meeting
 * code and sends it with action "join", showing a short toast instead when the code is empty.
 */
package com.e3d.e3dplayer.im;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.e3d.e3dplayer.R;
import com.google.android.material.textfield.TextInputEditText;

public class ImMeetingEntryFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_im_meeting_entry, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Looked up once here and read only when a button is clicked, so each click uses the
        // current text.
        TextInputEditText titleInput = view.findViewById(R.id.etMeetingTitle);
        TextInputEditText codeInput = view.findViewById(R.id.etMeetingCode);

        view.findViewById(R.id.btnCreateMeeting).setOnClickListener(v -> {
            // A null Editable is treated as an empty title, and an empty title is still sent.
            String title = titleInput.getText() != null ? titleInput.getText().toString().trim() : "";
            startActivity(ImHostActivity.intent(requireContext(), ImHostActivity.F_MEETING)
                .putExtra("meetingAction", "create")
                .putExtra("meetingTitle", title));
        });

        view.findViewById(R.id.btnJoinMeeting).setOnClickListener(v -> {
            String code = codeInput.getText() != null ? codeInput.getText().toString().trim() : "";
            // Whitespace-only input trims to empty and is rejected here, so no activity starts.
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(requireContext(), "请输入会议号", Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(ImHostActivity.intent(requireContext(), ImHostActivity.F_MEETING)
                .putExtra("meetingAction", "join")
                .putExtra("meetingCode", code));
        });
    }
}
