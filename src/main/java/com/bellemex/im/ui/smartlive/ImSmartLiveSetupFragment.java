/*
 * Lets a user create or edit one smart-live profile on a single screen, then saves it to the
 * server. When the view is created it loads presets, then voices, then saved profiles, one after
 * another. If an id argument was given, it then binds the matching profile into the form. The user
 * picks a preset or uploads a checked portrait, picks or clones a voice (by uploading a file or
 * recording live), edits the script, welcome text and FAQ rows, and can ask the server to generate
 * a script and FAQs. The fields profileId, presetId, portraitFileId and selectedVoice hold the
 * current selection, which bind, the pickers, the uploads and save() all read and write.
 */
package com.bellemex.im.ui.smartlive;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bellemex.im.ImSdk;
import com.bellemex.im.R;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.rest.ApiDtos;
import com.bellemex.im.smartlive.SmartLiveAsset;
import com.bellemex.im.smartlive.SmartLiveFAQ;
import com.bellemex.im.smartlive.SmartLiveProfile;
import com.bellemex.im.smartlive.SmartLiveProfileDraft;
import com.bellemex.im.smartlive.SmartLiveProfilePage;
import com.bellemex.im.smartlive.SmartLiveScriptRequest;
import com.bellemex.im.smartlive.SmartLiveScriptResult;
import com.bellemex.im.smartlive.SmartLiveVoice;
import com.bellemex.im.smartlive.SmartLiveVoiceCloneRequest;
import com.bellemex.im.smartlive.SmartLiveVoiceCloneResult;
import com.bellemex.im.smartlive.SmartLiveVoicePage;
import com.bellemex.im.smartlive.SmartLiveVoicePreview;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Complete editor for intelligent-live profiles. Draft fields are saved as one
 * explicit profile; an existing profile is loaded before editing.
 */
public final class ImSmartLiveSetupFragment extends Fragment {
    /**
     * Host callback. onSaved receives the profile the server returns after a successful create or
     * update. onCancel runs from the back button; when no listener is set, the fragment pops the
     * back stack instead.
     */
    public interface Listener {
        void onSaved(@NonNull SmartLiveProfile profile);
        default void onCancel() {
        }
    }

    /**
     * Bundle key for the profile id that newInstance(long) stores and onViewCreated reads. A
     * missing key or 0 means new-profile mode.
     */
    private static final String ARG_PROFILE_ID = "profile_id";
    /**
     * Minimum trimmed script length that save() enforces and updateScriptCount() displays. For
     * example, a 150-character script is rejected with a message that 50 more characters are
     * needed.
     */
    private static final int MIN_SCRIPT_CHARACTERS = 200;
    /**
     * Separator that encodeKnowledge writes between the free knowledge text and the numbered Q/A
     * lines. baseKnowledge and parseFaqs search only for its bracketed part, so the surrounding
     * blank lines are not required when reading back.
     */
    private static final String FAQ_MARKER = "\n\n【常见问题问答】\n";
    /**
     * Text the user reads aloud for voice cloning. It is shown in the upload and recording dialogs
     * and also sent in the clone request, so the recording is expected to match it.
     */
    private static final String VOICE_CLONE_PROMPT = "你好，欢迎来到我的直播间。今天我会用自然清晰的声音，为大家认真介绍精彩内容，感谢大家的关注和支持。";

    private Listener listener;
    /**
     * Id of the profile being edited. A value above 0 switches updateModeUi to edit mode and makes
     * save() call update instead of create.
     */
    private long profileId;
    /**
     * Avatar source. The pickers keep these two exclusive: choosing a preset zeroes
     * portraitFileId, and a successful portrait upload zeroes presetId. If both are set, for
     * example after bind, save() prefers the portrait.
     */
    private long presetId;
    private long portraitFileId;
    /**
     * Voice chosen through selectVoice. save() requires it to be non-null and ready, and its
     * isClone() decides whether the draft gets a cloned voice id or a preset voiceType.
     */
    private SmartLiveVoice selectedVoice;

    private EditText name;
    private EditText subject;
    private EditText script;
    private EditText knowledge;
    private EditText welcomeTemplate;
    private ImageView avatarPreview;
    private TextView avatarState;
    private TextView voiceState;
    private TextView profileState;
    private TextView headerTitle;
    private TextView headerSubtitle;
    private TextView modeLabel;
    private TextView scriptCount;
    private TextView faqEmpty;
    private CheckBox voiceConsent;
    private SwitchCompat qaEnabled;
    private SwitchCompat welcomeEnabled;
    private LinearLayout faqContainer;
    private ProgressBar loading;
    private Button save;
    private Button generate;
    private Button regenerate;
    /**
     * Preview button of the picker row whose sample is loading or playing. stopVoicePreview
     * re-enables it and restores its idle label.
     */
    private Button playingPreviewButton;
    /**
     * A non-null recorder means a recording is in progress. beginRecording uses this to ignore a
     * second start, and stopRecording uses it to ignore a second stop.
     */
    private MediaRecorder recorder;
    private File recordingFile;
    /**
     * Wall-clock start time. It drives both the elapsed seconds shown in the dialog and the
     * 10-second minimum checked in stopRecording.
     */
    private long recordingStartedAt;
    private CountDownTimer recordingTimer;
    private AlertDialog recordingDialog;
    /**
     * Id of the voice whose preview was last requested. The async preview callbacks compare
     * against it and drop results for a voice the user has since stopped or switched away from.
     */
    private String playingVoiceId;
    private MediaPlayer voicePlayer;

    /**
     * Lists filled by the load chain (loadOptions, loadVoices, loadProfiles). They stay empty
     * until those callbacks run, or after a load error.
     */
    private List<ApiDtos.DigitalHumanPreset> presets = Collections.emptyList();
    private List<SmartLiveVoice> voices = Collections.emptyList();
    private List<SmartLiveProfile> profiles = Collections.emptyList();
    /**
     * Rows currently shown in faqContainer, kept in the same order as the views, so renumberFaqs
     * and collectFaqs follow the on-screen order.
     */
    private final List<FaqRow> faqRows = new ArrayList<>();

    /**
     * Activity-result launchers are registered while the fields are initialised, because
     * registration must happen during fragment initialisation. A null uri means the picker was
     * cancelled, so nothing is uploaded.
     */
    private final ActivityResultLauncher<String> pickPortrait = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) uploadPortrait(uri);
            });

    private final ActivityResultLauncher<String> pickVoice = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) uploadVoice(uri);
            });

    /**
     * Starts recording only when the microphone permission is granted. On denial it shows a toast
     * and records nothing.
     */
    private final ActivityResultLauncher<String> requestRecordPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) beginRecording();
                else toast("需要麦克风权限才能现场录制复刻声音");
            });

    public static ImSmartLiveSetupFragment newInstance() {
        return new ImSmartLiveSetupFragment();
    }

    /**
     * Creates an editor that binds the profile with this id once the lists have loaded. The
     * no-argument factory starts in new-profile mode.
     */
    public static ImSmartLiveSetupFragment newInstance(long profileId) {
        ImSmartLiveSetupFragment fragment = new ImSmartLiveSetupFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_PROFILE_ID, profileId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * May be null. close() then pops the back stack, and a successful save() shows a toast instead
     * of notifying a host.
     */
    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_smart_live_setup, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The edit target is read before any UI update, so updateModeUi below already shows the
        // right mode.
        profileId = getArguments() == null ? 0 : getArguments().getLong(ARG_PROFILE_ID, 0);
        name = view.findViewById(R.id.im_smart_name);
        subject = view.findViewById(R.id.im_smart_subject);
        script = view.findViewById(R.id.im_smart_script);
        knowledge = view.findViewById(R.id.im_smart_knowledge);
        welcomeTemplate = view.findViewById(R.id.im_smart_welcome_template);
        avatarPreview = view.findViewById(R.id.im_smart_avatar_preview);
        avatarState = view.findViewById(R.id.im_smart_avatar_state);
        voiceState = view.findViewById(R.id.im_smart_voice_state);
        profileState = view.findViewById(R.id.im_smart_profile_state);
        headerTitle = view.findViewById(R.id.im_smart_header_title);
        headerSubtitle = view.findViewById(R.id.im_smart_header_subtitle);
        modeLabel = view.findViewById(R.id.im_smart_mode_label);
        scriptCount = view.findViewById(R.id.im_smart_script_count);
        faqEmpty = view.findViewById(R.id.im_smart_faq_empty);
        voiceConsent = view.findViewById(R.id.im_smart_voice_consent);
        qaEnabled = view.findViewById(R.id.im_smart_qa_enabled);
        welcomeEnabled = view.findViewById(R.id.im_smart_welcome_enabled);
        faqContainer = view.findViewById(R.id.im_smart_faq_container);
        loading = view.findViewById(R.id.im_smart_loading);
        save = view.findViewById(R.id.im_smart_save);
        generate = view.findViewById(R.id.im_smart_generate_script);
        regenerate = view.findViewById(R.id.im_smart_regenerate_script);

        applySystemBarInsets(view);
        view.findViewById(R.id.im_smart_back).setOnClickListener(v -> close());
        view.findViewById(R.id.im_smart_choose_profile).setOnClickListener(v -> chooseProfile());
        view.findViewById(R.id.im_smart_new_profile).setOnClickListener(v -> confirmNewProfile());
        view.findViewById(R.id.im_smart_choose_preset).setOnClickListener(v -> choosePreset());
        view.findViewById(R.id.im_smart_upload_portrait).setOnClickListener(v -> showPortraitRequirements());
        view.findViewById(R.id.im_smart_choose_voice).setOnClickListener(v -> chooseVoice());
        view.findViewById(R.id.im_smart_clone_file).setOnClickListener(v -> chooseVoiceFile());
        view.findViewById(R.id.im_smart_clone_record).setOnClickListener(v -> requestRecording());
        // Generate writes the script and FAQs without asking. Regenerate confirms first when
        // content exists. The FAQ button passes faqOnly=true and askQaReplace=true, so it asks
        // before replacing existing rows.
        generate.setOnClickListener(v -> generateContent(false, false));
        regenerate.setOnClickListener(v -> confirmRegenerate());
        view.findViewById(R.id.im_smart_generate_faq).setOnClickListener(v -> generateContent(true, true));
        view.findViewById(R.id.im_smart_add_faq).setOnClickListener(v -> addFaq(null));
        save.setOnClickListener(v -> save());

        // Typing in name, script or knowledge clears any error that showInputError set on that
        // field.
        clearErrorOnEdit(name);
        clearErrorOnEdit(script);
        clearErrorOnEdit(knowledge);
        script.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateScriptCount();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Turning QA off only dims the FAQ list and disables the knowledge input. The FAQ rows
        // remain and are still encoded into the knowledge text on save; only the enabled flag
        // changes.
        qaEnabled.setOnCheckedChangeListener((button, checked) -> {
            faqContainer.setAlpha(checked ? 1f : 0.45f);
            knowledge.setEnabled(checked);
        });
        welcomeEnabled.setOnCheckedChangeListener((button, checked) -> {
            welcomeTemplate.setEnabled(checked);
            welcomeTemplate.setAlpha(checked ? 1f : 0.45f);
        });
        // Sets the initial labels before data arrives. loadOptions then starts the chained loads
        // with the busy indicator on.
        updateModeUi();
        updateScriptCount();
        updateFaqEmpty();
        loadOptions();
    }

    /**
     * Sizes the top bar, scroll view and save bar around the system bars. The 56dp top bar grows
     * by the status inset and the 82dp save bar by the navigation inset, and the scroll view
     * margins match both so content sits between them. Example: a 24px status inset at density 2
     * gives a top bar of 112+24=136px and a scroll top margin of 136px.
     */
    private void applySystemBarInsets(@NonNull View root) {
        View scrollView = root.findViewById(R.id.im_smart_scroll);
        View topBar = root.findViewById(R.id.im_smart_top_bar);
        MaterialCardView saveBar = root.findViewById(R.id.im_smart_save_bar);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            // Insets are read ignoring visibility, so the bars keep the same size even when the
            // system bars are temporarily hidden.
            Insets statusBars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars());
            Insets navigationBars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars());
            int statusTop = Math.max(0, statusBars.top);
            int navigationBottom = Math.max(0, navigationBars.bottom);

            ViewGroup.LayoutParams topParams = topBar.getLayoutParams();
            topParams.height = dp(56) + statusTop;
            topBar.setLayoutParams(topParams);
            topBar.setPadding(0, statusTop, 0, 0);

            ViewGroup.MarginLayoutParams scrollParams = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
            scrollParams.topMargin = dp(56) + statusTop;
            scrollParams.bottomMargin = dp(82) + navigationBottom;
            scrollView.setLayoutParams(scrollParams);

            ViewGroup.LayoutParams saveParams = saveBar.getLayoutParams();
            saveParams.height = dp(82) + navigationBottom;
            saveBar.setLayoutParams(saveParams);
            saveBar.setContentPadding(0, 0, 0, navigationBottom);
            // Insets are returned rather than consumed, so child views still receive them.
            return insets;
        });
        // Requests an insets pass now, so the listener also runs for a view that is already
        // attached.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * First step of a sequential load: presets, then voices, then profiles. A failure in either of
     * the first two steps leaves an empty list and continues, so the chain always reaches
     * loadProfiles, which clears the busy state in both its outcomes.
     */
    private void loadOptions() {
        setBusy(true);
        ImSdk.client().digitalHumanPresets(null, false, new ImCallback<ApiDtos.DigitalHumanPresetListResp>() {
            @Override public void onSuccess(ApiDtos.DigitalHumanPresetListResp result) {
                // A null response or a null list counts as no presets.
                presets = result == null || result.list == null ? Collections.emptyList() : result.list;
                loadVoices();
            }
            @Override public void onError(@NonNull ImException error) {
                presets = Collections.emptyList();
                toast("数字人列表加载失败：" + friendly(error));
                loadVoices();
            }
        });
    }

    private void loadVoices() {
        ImSdk.client().smartLive().voices(new ImCallback<SmartLiveVoicePage>() {
            @Override public void onSuccess(SmartLiveVoicePage result) {
                voices = result == null || result.list == null ? Collections.emptyList() : result.list;
                loadProfiles();
            }
            @Override public void onError(@NonNull ImException error) {
                voices = Collections.emptyList();
                voiceState.setText("声音列表加载失败，可稍后刷新页面重试");
                loadProfiles();
            }
        });
    }

    /**
     * Last step of the load chain. The matching profile is bound only here, because bind needs the
     * voice list loaded in the previous step to restore the selected voice.
     */
    private void loadProfiles() {
        ImSdk.client().smartLive().profiles(new ImCallback<SmartLiveProfilePage>() {
            @Override public void onSuccess(SmartLiveProfilePage result) {
                // If the view has gone by the time the chain finishes, nothing is touched and the
                // busy state stays as it was.
                if (!isAdded()) return;
                profiles = result == null || result.list == null ? Collections.emptyList() : result.list;
                setBusy(false);
                updateProfileState();
                if (profileId > 0) {
                    SmartLiveProfile profile = findProfile(profileId);
                    if (profile != null) bind(profile);
                    else toast("智能直播方案不存在或无权访问");
                }
            }
            @Override public void onError(@NonNull ImException error) {
                setBusy(false);
                profileState.setText("历史方案加载失败，本次仍可新建并保存");
                toast(friendly(error));
            }
        });
    }

    /**
     * Linear search by id over the loaded profiles. Returns null when the id is not in the list,
     * which onSuccess reports with a toast.
     */
    private SmartLiveProfile findProfile(long id) {
        for (SmartLiveProfile profile : profiles) {
            if (profile.id == id) return profile;
        }
        return null;
    }

    /**
     * Refreshes the header, then sets the status line. Edit mode takes priority; otherwise the
     * text depends on whether any profiles exist. For example, 3 loaded profiles produce a message
     * containing the count 3.
     */
    private void updateProfileState() {
        updateModeUi();
        if (profileId > 0) {
            profileState.setText("正在编辑已保存方案 · 保存后会覆盖原方案");
        } else if (profiles.isEmpty()) {
            profileState.setText("这是第一套方案，保存后下次可直接选择使用");
        } else {
            profileState.setText("已有 " + profiles.size() + " 套方案，可选择上次配置或新建");
        }
    }

    /**
     * profileId > 0 is the only input; each label is null-checked before its text is switched.
     */
    private void updateModeUi() {
        boolean editing = profileId > 0;
        if (headerTitle != null) {
            headerTitle.setText(editing ? "编辑直播方案" : "新建直播方案");
        }
        if (modeLabel != null) {
            modeLabel.setText(editing ? "编辑模式" : "新建模式");
        }
        if (headerSubtitle != null) {
            headerSubtitle.setText(editing
                    ? "修改数字人、话术、欢迎词、声音或问答，保存后更新当前方案。"
                    : "配置数字人、话术、欢迎词、声音和问答，保存后可直接预览开播。");
        }
        if (save != null) {
            save.setText(editing ? "保存修改" : "创建直播方案");
        }
    }

    /**
     * Lists the saved profiles in server order and marks the first as the most recent. The second
     * line of each label shows the clone name, a platform-voice label when only voiceType is set,
     * or a no-voice label. Choosing one calls bind, which overwrites the form without asking.
     */
    private void chooseProfile() {
        if (profiles.isEmpty()) {
            toast("还没有保存过方案，请先新建一套");
            return;
        }
        String[] labels = new String[profiles.size()];
        for (int i = 0; i < profiles.size(); i++) {
            SmartLiveProfile item = profiles.get(i);
            String voiceLabel = !TextUtils.isEmpty(item.voiceCloneName) ? item.voiceCloneName
                    : (!TextUtils.isEmpty(item.voiceType) ? "平台音色" : "未选声音");
            labels[i] = (i == 0 ? "最近使用 · " : "") + item.name + "\n" + voiceLabel;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("选择已保存的直播方案")
                .setItems(labels, (dialog, which) -> bind(profiles.get(which)))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Skips the confirmation only when nothing can be lost: no saved profile is being edited and
     * both name and script are blank after trimming.
     */
    private void confirmNewProfile() {
        if (profileId <= 0 && text(name).isEmpty() && text(script).isEmpty()) {
            clearForNew();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("新建直播方案")
                .setMessage("当前未保存的修改不会带入新方案，确定继续吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("新建", (dialog, which) -> clearForNew())
                .show();
    }

    /**
     * Resets the selection state and every input to new-profile defaults, including the default
     * welcome template with its {name} placeholder. profileId=0 makes the next save create a new
     * profile.
     */
    private void clearForNew() {
        profileId = 0; presetId = 0; portraitFileId = 0; selectedVoice = null;
        name.setText(""); subject.setText(""); script.setText(""); knowledge.setText("");
        welcomeTemplate.setText("欢迎{name}来到直播间，很高兴见到你。");
        avatarPreview.setImageDrawable(null); avatarState.setText("尚未选择形象");
        voiceState.setText("尚未选择声音");
        qaEnabled.setChecked(true);
        welcomeEnabled.setChecked(true);
        clearFaqs();
        updateProfileState(); name.requestFocus();
    }

    /**
     * Copies a saved profile into the form. The stored knowledge is split: text before the FAQ
     * marker goes to the knowledge field, and the Q/A lines after it become FAQ rows, which
     * reverses encodeKnowledge.
     */
    private void bind(@NonNull SmartLiveProfile profile) {
        profileId = profile.id;
        name.setText(safe(profile.name));
        subject.setText(safe(profile.scriptSubject));
        script.setText(safe(profile.scriptContent));
        knowledge.setText(baseKnowledge(profile.qaKnowledge));
        welcomeEnabled.setChecked(profile.welcomeEnabled);
        welcomeTemplate.setText(TextUtils.isEmpty(profile.welcomeTemplate)
                ? "欢迎{name}来到直播间，很高兴见到你。" : profile.welcomeTemplate);
        qaEnabled.setChecked(profile.qaEnabled);
        presetId = profile.digitalHumanPresetId;
        portraitFileId = profile.sourceImageFileId;
        avatarState.setText(!TextUtils.isEmpty(profile.avatarName)
                ? profile.avatarName : "已选择人物照片");
        // The image is loaded only while the fragment is attached, since Glide.with(fragment)
        // cannot start a load on a detached fragment.
        String avatarUrl = profile.bestAvatarImageUrl();
        if (!TextUtils.isEmpty(avatarUrl) && isAdded()) {
            Glide.with(this).load(avatarUrl).into(avatarPreview);
        }

        // Restores the voice from the current voice list. A cloned profile matches by
        // voiceCloneId, a platform voice by equal voiceType. With no match, selectedVoice stays
        // null and save() will ask for a new choice.
        selectedVoice = null;
        for (SmartLiveVoice voice : voices) {
            boolean matches = profile.usesClonedVoice()
                    ? voice.voiceCloneId == profile.voiceCloneId
                    : (!TextUtils.isEmpty(profile.voiceType) && profile.voiceType.equals(voice.voiceType));
            if (matches) {
                selectVoice(voice);
                break;
            }
        }
        if (selectedVoice == null) voiceState.setText("原方案音色当前不可用，请重新选择");

        // FAQ rows are rebuilt from the stored knowledge string; no separate FAQ list is read.
        clearFaqs();
        for (SmartLiveFAQ faq : parseFaqs(profile.qaKnowledge)) addFaq(faq);
        updateProfileState();
    }

    /**
     * Shows the presets in a two-column grid. Picking one sets presetId and clears portraitFileId,
     * so save() uses the preset. The dialog is created before the adapter so that the pick
     * callback can dismiss it.
     */
    private void choosePreset() {
        if (presets.isEmpty()) {
            toast("当前客户还没有可用数字人模板");
            return;
        }
        View content = getLayoutInflater().inflate(R.layout.im_dialog_smart_picker, null, false);
        ((TextView) content.findViewById(R.id.im_picker_title)).setText("选择平台数字人");
        ((TextView) content.findViewById(R.id.im_picker_subtitle)).setText("查看人物封面后再选择，带“可直播”标识的模板可直接用于智能直播");
        RecyclerView recycler = content.findViewById(R.id.im_picker_list);
        recycler.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(content)
                .setNegativeButton("取消", null).create();
        recycler.setAdapter(new AvatarPickerAdapter(presets, preset -> {
            presetId = preset.id; portraitFileId = 0;
            avatarState.setText(preset.name);
            Glide.with(this).load(preset.coverUrl).into(avatarPreview);
            dialog.dismiss();
        }));
        dialog.show();
    }

    /**
     * Offers only voices flagged ready, matching the readiness check in save(). Any running
     * preview is stopped before the dialog opens and again in the dismiss listener, so audio stops
     * when the dialog closes.
     */
    private void chooseVoice() {
        List<SmartLiveVoice> readyVoices = new ArrayList<>();
        for (SmartLiveVoice voice : voices) {
            if (voice.ready) readyVoices.add(voice);
        }
        if (readyVoices.isEmpty()) {
            toast("后台还没有发布可用音色；可在 AI 服务配置中增加 App 可选音色");
            return;
        }
        stopVoicePreview();
        View content = getLayoutInflater().inflate(R.layout.im_dialog_smart_picker, null, false);
        ((TextView) content.findViewById(R.id.im_picker_title)).setText("选择播报声音");
        ((TextView) content.findViewById(R.id.im_picker_subtitle)).setText("先点击试听了解音色效果，再点击整张音色卡完成选择");
        RecyclerView recycler = content.findViewById(R.id.im_picker_list);
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(content)
                .setNegativeButton("取消", null).create();
        dialog.setOnDismissListener(ignored -> stopVoicePreview());
        recycler.setAdapter(new VoicePickerAdapter(readyVoices, voice -> { selectVoice(voice); dialog.dismiss(); },
                this::previewVoice));
        dialog.show();
    }

    /**
     * Stores the selection and shows its kind (clone or platform) with its name. Used by the voice
     * picker and by bind.
     */
    private void selectVoice(@NonNull SmartLiveVoice voice) {
        selectedVoice = voice;
        voiceState.setText((voice.isClone() ? "我的复刻声音 · " : "平台播报音色 · ") + voice.name);
    }

    /**
     * Plays a server-synthesised sample for a platform voice. A second tap on the voice whose
     * player exists stops it; tapping another voice stops the old preview first. playingVoiceId is
     * set before the request so late callbacks for a replaced voice are ignored. The Base64 audio
     * is written to a cache file and prepared asynchronously; the button shows a loading label
     * until prepared, then a stop label.
     */
    private void previewVoice(@NonNull SmartLiveVoice voice,
                              @NonNull android.widget.Button previewButton) {
        if (voice.isClone() || TextUtils.isEmpty(voice.voiceType)) {
            toast("复刻声音完成训练后才能试听");
            return;
        }
        if (voicePlayer != null && safe(voice.id).equals(safe(playingVoiceId))) {
            stopVoicePreview();
            return;
        }
        stopVoicePreview();
        playingPreviewButton = previewButton;
        playingVoiceId = voice.id;
        final String requestedVoiceId = safe(voice.id);
        previewButton.setEnabled(false);
        previewButton.setText("加载中");
        ImSdk.client().smartLive().previewVoice(voice.voiceType, new ImCallback<SmartLiveVoicePreview>() {
            @Override public void onSuccess(@Nullable SmartLiveVoicePreview result) {
                // Discards a response if another preview has started or this one was stopped,
                // because stopVoicePreview clears playingVoiceId.
                if (!requestedVoiceId.equals(safe(playingVoiceId))) return;
                if (!isAdded() || result == null || TextUtils.isEmpty(result.audioBase64)) {
                    stopVoicePreview();
                    toast("没有收到可播放的试听音频");
                    return;
                }
                try {
                    byte[] bytes = Base64.decode(result.audioBase64, Base64.DEFAULT);
                    // The MIME type picks the extension: anything containing wav is saved as .wav,
                    // everything else as .mp3.
                    String extension = safe(result.mimeType).contains("wav") ? ".wav" : ".mp3";
                    // The name comes from the voiceType hash, so repeated previews of the same
                    // voice overwrite one cache file.
                    File file = new File(requireContext().getCacheDir(),
                            "im_voice_preview_" + Math.abs(voice.voiceType.hashCode()) + extension);
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        output.write(bytes);
                    }
                    MediaPlayer player = new MediaPlayer();
                    // Stored before preparing, so stopVoicePreview can release the player if the
                    // user stops during preparation.
                    voicePlayer = player;
                    player.setDataSource(file.getAbsolutePath());
                    player.setOnPreparedListener(prepared -> {
                        if (playingPreviewButton != null) {
                            playingPreviewButton.setEnabled(true);
                            playingPreviewButton.setText("停止");
                        }
                        prepared.start();
                    });
                    player.setOnCompletionListener(completed -> stopVoicePreview());
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    player.setOnErrorListener((failed, what, extra) -> {
                        stopVoicePreview();
                        toast("试听音频播放失败");
                        return true;
                    });
                    player.prepareAsync();
                } catch (Exception error) {
                    stopVoicePreview();
                    toast("试听音频播放失败");
                }
            }
            @Override public void onError(@NonNull ImException error) {
                if (!requestedVoiceId.equals(safe(playingVoiceId))) return;
                stopVoicePreview();
                toast("音色试听失败：" + friendly(error));
            }
        });
    }

    /**
     * Teardown that can be called repeatedly. Exceptions from stop and release are ignored, since
     * stop throws in some player states. The button and id are then reset, so any pending preview
     * callback is discarded.
     */
    private void stopVoicePreview() {
        if (voicePlayer != null) {
            try { voicePlayer.stop(); } catch (Exception ignored) {}
            try { voicePlayer.release(); } catch (Exception ignored) {}
            voicePlayer = null;
        }
        if (playingPreviewButton != null) {
            playingPreviewButton.setEnabled(true);
            playingPreviewButton.setText("试听");
        }
        playingPreviewButton = null;
        playingVoiceId = null;
    }

    /**
     * Callbacks given to VoicePickerAdapter: one for a tap on the preview button, one for a tap on
     * the card.
     */
    private interface VoicePreviewListener { void onPreview(SmartLiveVoice voice, Button button); }
    private interface VoicePickListener { void onPick(SmartLiveVoice voice); }

    /**
     * Copies the picked image to the cache, checks it locally, then uploads it for server
     * detection. A local failure deletes the copy and offers to pick again; a server rejection
     * shows the server message with the same option. On success the asset's fileId becomes
     * portraitFileId and presetId is cleared.
     */
    private void uploadPortrait(@NonNull Uri uri) {
        File source = copyToCache(uri, extensionFor(uri, ".jpg"), "portrait");
        if (source == null) { toast("读取照片失败"); return; }
        String localProblem = portraitLocalError(source);
        if (localProblem != null) {
            source.delete();
            new AlertDialog.Builder(requireContext())
                    .setTitle("这张照片暂不适合")
                    .setMessage(localProblem)
                    .setPositiveButton("重新选择", (dialog, which) -> pickPortrait.launch("image/*"))
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        setBusy(true); avatarState.setText("正在检查人物照片…");
        ImSdk.client().smartLive().uploadPortrait(source, mime(uri, "image/jpeg"), null, new ImCallback<SmartLiveAsset>() {
            @Override public void onSuccess(@NonNull SmartLiveAsset result) {
                setBusy(false); portraitFileId = result.fileId; presetId = 0;
                String warning = "照片检测通过，可继续配置";
                // Any server preflight warnings are appended after the success line, joined by a
                // separator.
                if (result.preflight != null && result.preflight.warnings != null && !result.preflight.warnings.isEmpty()) {
                    warning += "\n" + TextUtils.join("；", result.preflight.warnings);
                }
                avatarState.setText(warning);
                // The preview loads the original content uri, not the cache copy.
                if (isAdded()) Glide.with(ImSmartLiveSetupFragment.this).load(uri).into(avatarPreview);
            }
            @Override public void onError(@NonNull ImException error) {
                setBusy(false); avatarState.setText("照片未通过检测，请重新选择");
                if (!isAdded()) return;
                new AlertDialog.Builder(requireContext())
                        .setTitle("这张照片暂不适合")
                        .setMessage(friendly(error))
                        .setPositiveButton("重新选择", (dialog, which) -> pickPortrait.launch("image/*"))
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    /**
     * Lists the photo rules before opening the picker. The 20MB limit and the short-side check it
     * describes are enforced by portraitLocalError after picking.
     */
    private void showPortraitRequirements() {
        new AlertDialog.Builder(requireContext())
                .setTitle("上传人物照片要求")
                .setMessage("• 正面或轻微侧脸，眼睛、鼻子和嘴部无遮挡\n"
                        + "• 光线均匀、脸部对焦清楚，推荐胸像或半身\n"
                        + "• 全身照必须足够高清，人物脸部不能太小\n"
                        + "• 不建议多人合照、口罩、墨镜或严重侧脸\n"
                        + "• 支持 JPG、PNG、WEBP，最大 20MB\n\n"
                        + "选择后会先检测；不合格照片不会上传或生成。")
                .setNegativeButton("取消", null)
                .setPositiveButton("选择照片", (dialog, which) -> pickPortrait.launch("image/*"))
                .show();
    }

    /**
     * Returns null when the file passes, otherwise a message for the user. Only the image bounds
     * are decoded (inJustDecodeBounds), so no bitmap is allocated. Example: a 1080x480 image fails
     * because its short side, 480, is under 512. The size limit is 20971520 bytes.
     */
    @Nullable
    private String portraitLocalError(@NonNull File file) {
        if (file.length() <= 0) return "照片文件为空，请重新选择。";
        if (file.length() > 20L * 1024 * 1024) return "照片不能超过 20MB。";
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // When decoding fails, BitmapFactory leaves the dimensions non-positive, which covers
        // unsupported formats.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return "图片文件损坏或格式不受支持。";
        if (Math.min(bounds.outWidth, bounds.outHeight) < 512) {
            return "图片尺寸太小，请上传短边至少 512 像素的清晰照片。";
        }
        return null;
    }

    /**
     * Both cloning paths, file upload and live recording, first require the consent checkbox.
     */
    private void chooseVoiceFile() {
        if (!ensureVoiceConsent()) return;
        new AlertDialog.Builder(requireContext())
                .setTitle("上传复刻录音")
                .setMessage("请选择朗读以下内容的 10–30 秒清晰录音：\n\n"
                        + VOICE_CLONE_PROMPT)
                .setNegativeButton("取消", null)
                .setPositiveButton("选择录音", (dialog, which) -> pickVoice.launch("audio/*"))
                .show();
    }

    /**
     * Checks the audio duration before copying; only 10,000 to 30,000 ms passes. An unreadable
     * duration is -1, which fails and is shown as 0 seconds through Math.max. For example, 8,500
     * ms is shown as 8 seconds.
     */
    private void uploadVoice(@NonNull Uri uri) {
        long duration = audioDuration(uri);
        if (duration < 10_000 || duration > 30_000) {
            toast("声音复刻录音建议 10–30 秒，当前约 " + Math.max(0, duration / 1000) + " 秒");
            return;
        }
        File source = copyToCache(uri, extensionFor(uri, ".m4a"), "voice");
        if (source == null) { toast("读取录音失败"); return; }
        uploadVoiceFile(source, mime(uri, "audio/mp4"));
    }

    /**
     * Records straight away if the microphone permission is held; otherwise it asks, and the
     * permission callback starts the recording.
     */
    private void requestRecording() {
        if (!ensureVoiceConsent()) return;
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            beginRecording();
        } else {
            requestRecordPermission.launch(Manifest.permission.RECORD_AUDIO);
        }
    }

    private boolean ensureVoiceConsent() {
        if (voiceConsent.isChecked()) return true;
        toast("请先确认已取得录音本人授权");
        return false;
    }

    /**
     * Starts an AAC recording in an MPEG-4 container at 44.1 kHz and 128 kbps, written to a
     * timestamped cache file. The null check prevents a second recorder. Any failure during setup
     * releases the recorder and shows a toast.
     */
    private void beginRecording() {
        if (recorder != null) return;
        try {
            recordingFile = new File(requireContext().getCacheDir(), "im_smart_record_" + System.currentTimeMillis() + ".m4a");
            recorder = new MediaRecorder();
            // MediaRecorder needs the source, then the output format, then the encoder and the
            // output file, then prepare(); start() is valid only after prepare().
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100); recorder.setAudioEncodingBitRate(128000);
            recorder.setOutputFile(recordingFile.getAbsolutePath());
            recorder.prepare(); recorder.start();
            recordingStartedAt = System.currentTimeMillis();
            showRecordingDialog();
        } catch (Exception error) {
            releaseRecorder();
            toast("无法开始录音，请检查麦克风是否被其他应用占用");
        }
    }

    /**
     * Shows the prompt and the elapsed time while recording. The finish button's listener is
     * replaced after show, so a tap does not auto-dismiss the dialog. This lets stopRecording
     * refuse uploads under 10 seconds while the dialog and recording continue.
     */
    private void showRecordingDialog() {
        TextView status = new TextView(requireContext());
        status.setPadding(dp(24), dp(12), dp(24), dp(12));
        status.setTextSize(18);
        status.setText("正在录音 00:00\n请朗读：\n" + VOICE_CLONE_PROMPT);
        recordingDialog = new AlertDialog.Builder(requireContext())
                .setTitle("现场录制复刻声音")
                .setView(status)
                .setNegativeButton("取消", (dialog, which) -> stopRecording(false))
                .setPositiveButton("完成并上传", null)
                .create();
        // Setting the click listener in onShow overrides AlertDialog's automatic dismiss for the
        // positive button.
        recordingDialog.setOnShowListener(dialog -> {
            Button finishButton = recordingDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            finishButton.setOnClickListener(v -> stopRecording(true));
        });
        // Back press or an outside tap cancels the recording without uploading.
        recordingDialog.setOnCancelListener(dialog -> stopRecording(false));
        recordingDialog.show();
        // Ticks every 500 ms and finishes after 30 s with an upload, which caps the recording at
        // the clip limit. Elapsed seconds come from the wall clock, so at 12 s the text shows
        // 00:12 with the ready hint. Two digits are enough because 30 s is the cap.
        recordingTimer = new CountDownTimer(30_000, 500) {
            @Override public void onTick(long millis) {
                long seconds = (System.currentTimeMillis() - recordingStartedAt) / 1000;
                status.setText(String.format(Locale.CHINA,
                        "正在录音 00:%02d\n%s\n%s", seconds,
                        seconds < 10 ? "至少录满 10 秒，保持环境安静" : "已达到建议时长，可以完成上传",
                        VOICE_CLONE_PROMPT));
            }
            @Override public void onFinish() { stopRecording(true); }
        }.start();
    }

    /**
     * Ends a recording. An upload request under 10 s is refused and recording continues; for
     * example, at 7 s it shows a toast and returns. Otherwise it stops and releases the recorder,
     * cancels the timer and dismisses the dialog. It then uploads the file only if stop()
     * succeeded, and deletes it in every other case.
     */
    private void stopRecording(boolean upload) {
        if (recorder == null) return;
        long elapsed = System.currentTimeMillis() - recordingStartedAt;
        if (upload && elapsed < 10_000) { toast("请至少录制 10 秒再上传"); return; }
        boolean stopped = false;
        // stop() throws when no valid audio was captured. stopped then stays false and the file is
        // deleted rather than uploaded.
        try { recorder.stop(); stopped = true; } catch (Exception ignored) {}
        releaseRecorder();
        if (recordingTimer != null) { recordingTimer.cancel(); recordingTimer = null; }
        if (recordingDialog != null) {
            // The cancel listener is detached before dismissing, so the discarded dialog has no
            // path back into stopRecording.
            recordingDialog.setOnCancelListener(null);
            recordingDialog.dismiss();
            recordingDialog = null;
        }
        if (upload && stopped && recordingFile != null) uploadVoiceFile(recordingFile, "audio/mp4");
        else if (recordingFile != null) recordingFile.delete();
        recordingFile = null;
    }

    /**
     * Releases the recorder and nulls it; the null marks the recording as finished for both
     * beginRecording and stopRecording.
     */
    private void releaseRecorder() {
        if (recorder == null) return;
        try { recorder.release(); } catch (Exception ignored) {}
        recorder = null;
    }

    /**
     * Clones a voice in two requests: upload the sample as an asset, then create a clone from its
     * fileId, a derived name and the prompt text. The new clone is not added to voices here. It
     * appears only after the voice list is loaded again, for example when the page is reopened.
     */
    private void uploadVoiceFile(@NonNull File file, @NonNull String mimeType) {
        setBusy(true); voiceState.setText("正在上传声音样本…");
        ImSdk.client().smartLive().uploadAsset(file, mimeType, null, new ImCallback<SmartLiveAsset>() {
            @Override public void onSuccess(@NonNull SmartLiveAsset result) {
                String baseName = text(name);
                // A blank profile name gives a fixed default clone name; otherwise the clone name
                // is the profile name plus a suffix.
                String cloneName = baseName.isEmpty() ? "我的声音" : baseName + " · 复刻声音";
                ImSdk.client().smartLive().createVoiceClone(
                        new SmartLiveVoiceCloneRequest(cloneName, result.fileId, true, VOICE_CLONE_PROMPT),
                        new ImCallback<SmartLiveVoiceCloneResult>() {
                    @Override public void onSuccess(SmartLiveVoiceCloneResult clone) {
                        setBusy(false);
                        voiceState.setText(!TextUtils.isEmpty(clone.message)
                                ? clone.message : "声音样本已提交，处理完成后可在声音列表选择");
                        toast("声音样本已提交，可稍后刷新声音列表");
                    }
                    @Override public void onError(@NonNull ImException error) {
                        setBusy(false); voiceState.setText("声音复刻提交失败");
                        toast(friendly(error));
                    }
                });
            }
            @Override public void onError(@NonNull ImException error) {
                setBusy(false); voiceState.setText("声音上传失败"); toast(friendly(error));
            }
        });
    }

    /**
     * Asks before overwriting only when a script or FAQ rows exist; otherwise it generates
     * straight away.
     */
    private void confirmRegenerate() {
        boolean hasContent = !text(script).isEmpty() || !faqRows.isEmpty();
        if (!hasContent) { generateContent(false, false); return; }
        new AlertDialog.Builder(requireContext())
                .setTitle("重新生成话术和问答")
                .setMessage("新的内容会覆盖当前话术和常见问答，配置名称、数字人和声音不会改变。")
                .setNegativeButton("取消", null)
                .setPositiveButton("重新生成", (dialog, which) -> generateContent(false, false))
                .show();
    }

    /**
     * Asks the server for a script and FAQs on the subject. When the knowledge text is present, it
     * is added as a requirement the output must follow. faqOnly keeps the current script and
     * replaces only the FAQs. askQaReplace with existing rows first shows a confirmation, which
     * calls back with askQaReplace=false. Returned FAQs replace all rows only when the list is
     * non-empty, so a failed FAQ part keeps the old rows.
     */
    private void generateContent(boolean faqOnly, boolean askQaReplace) {
        String topic = text(subject);
        if (topic.isEmpty()) { toast("请先填写要销售、介绍的内容和真实资料"); return; }
        if (faqOnly && askQaReplace && !faqRows.isEmpty()) {
            new AlertDialog.Builder(requireContext())
                    .setTitle("刷新常见问答")
                    .setMessage("将根据当前主题重新生成一组问答，并替换现有问答列表。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("刷新", (dialog, which) -> generateContent(true, false))
                    .show();
            return;
        }
        setBusy(true);
        SmartLiveScriptRequest request = new SmartLiveScriptRequest(topic);
        // The target length is 1000 characters, five times the 200-character minimum that save()
        // enforces.
        request.profileId = 0; request.targetLength = 1000;
        String knowledgeText = text(knowledge);
        if (!knowledgeText.isEmpty()) {
            request.requirements = "必须依据以下补充资料，不能编造：" + knowledgeText;
        }
        ImSdk.client().smartLive().generateScript(request, new ImCallback<SmartLiveScriptResult>() {
            @Override public void onSuccess(@Nullable SmartLiveScriptResult result) {
                setBusy(false);
                if (!isAdded()) return;
                if (result == null) { toast("AI 没有返回内容，请重试"); return; }
                if (!faqOnly && !TextUtils.isEmpty(result.content)) script.setText(result.content);
                if (result.faqs != null && !result.faqs.isEmpty()) {
                    clearFaqs();
                    for (SmartLiveFAQ faq : result.faqs) addFaq(faq);
                    toast(faqOnly ? "常见问答已刷新" : "话术和常见问答已生成");
                } else if (!TextUtils.isEmpty(result.faqWarning)) {
                    toast(faqOnly ? "问答生成失败，可点击刷新问答重试" : "话术已生成；问答生成失败，可点击刷新问答重试");
                } else if (faqOnly) {
                    toast("没有生成可用问答，请重试");
                }
            }
            @Override public void onError(@NonNull ImException error) {
                setBusy(false); toast("AI 生成失败：" + friendly(error));
            }
        });
    }

    /**
     * Inflates one FAQ row, prefilled when faq is given, and keeps faqRows and faqContainer in
     * step. Deleting a row removes it from both and renumbers, so the labels run 1..n. A blank row
     * (null faq) gets the focus for typing.
     */
    private void addFaq(@Nullable SmartLiveFAQ faq) {
        View item = getLayoutInflater().inflate(R.layout.im_item_smart_live_faq, faqContainer, false);
        FaqRow row = new FaqRow(item);
        if (faq != null) {
            row.question.setText(safe(faq.question));
            row.answer.setText(safe(faq.answer));
        }
        item.findViewById(R.id.im_smart_faq_delete).setOnClickListener(v -> {
            faqContainer.removeView(item);
            faqRows.remove(row);
            renumberFaqs();
            updateFaqEmpty();
        });
        faqRows.add(row);
        faqContainer.addView(item);
        renumberFaqs();
        updateFaqEmpty();
        if (faq == null) row.question.requestFocus();
    }

    /**
     * Empties the row list and the container together so they stay aligned, then shows the empty
     * hint.
     */
    private void clearFaqs() {
        faqRows.clear(); faqContainer.removeAllViews(); updateFaqEmpty();
    }

    private void renumberFaqs() {
        for (int i = 0; i < faqRows.size(); i++) {
            faqRows.get(i).number.setText("问题 " + (i + 1));
        }
    }

    private void updateFaqEmpty() {
        if (faqEmpty != null) faqEmpty.setVisibility(faqRows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns only rows whose trimmed question and answer are both non-empty; half-filled rows are
     * left out of what save() stores.
     */
    private List<SmartLiveFAQ> collectFaqs() {
        List<SmartLiveFAQ> result = new ArrayList<>();
        for (FaqRow row : faqRows) {
            String question = text(row.question);
            String answer = text(row.answer);
            if (!question.isEmpty() && !answer.isEmpty()) result.add(new SmartLiveFAQ(question, answer));
        }
        return result;
    }

    /**
     * Builds the stored knowledge string: the free text, then, if any complete FAQ exists, the
     * marker and lines such as Q1：question and A1：answer. Each part is flattened to one line so
     * parseFaqs can read it back. Example: text K with one FAQ gives K, the marker, Q1：q, A1：a.
     * The final trim also drops the marker's leading newlines when the free text is empty.
     */
    private String encodeKnowledge() {
        StringBuilder builder = new StringBuilder(text(knowledge));
        List<SmartLiveFAQ> list = collectFaqs();
        if (!list.isEmpty()) {
            builder.append(FAQ_MARKER);
            for (int i = 0; i < list.size(); i++) {
                SmartLiveFAQ faq = list.get(i);
                builder.append('Q').append(i + 1).append('：').append(oneLine(faq.question))
                        .append("\nA").append(i + 1).append('：').append(oneLine(faq.answer))
                        .append('\n');
            }
        }
        return builder.toString().trim();
    }

    @NonNull
    private String baseKnowledge(@Nullable String value) {
        if (value == null) return "";
        int marker = value.indexOf("【常见问题问答】");
        String base = marker >= 0 ? value.substring(0, marker) : value;
        return base.trim();
    }

    /**
     * Reads Q/A pairs after the marker, accepting full-width or ASCII colons and \n or \r\n line
     * endings. A Q line sets a pending question and the next A line completes it; a second Q
     * before any A replaces the pending one. Pairs with an empty side are skipped. Example:
     * Q1：Price? followed by A1：Ten yields one FAQ.
     */
    private List<SmartLiveFAQ> parseFaqs(@Nullable String value) {
        List<SmartLiveFAQ> result = new ArrayList<>();
        if (value == null) return result;
        int marker = value.indexOf("【常见问题问答】");
        if (marker < 0) return result;
        String[] lines = value.substring(marker + "【常见问题问答】".length()).split("\\r?\\n");
        String pendingQuestion = null;
        for (String line : lines) {
            String current = line.trim();
            if (current.matches("Q\\d+[：:].*")) pendingQuestion = afterColon(current);
            else if (pendingQuestion != null && current.matches("A\\d+[：:].*")) {
                String answer = afterColon(current);
                if (!pendingQuestion.isEmpty() && !answer.isEmpty()) {
                    result.add(new SmartLiveFAQ(pendingQuestion, answer));
                }
                pendingQuestion = null;
            }
        }
        return result;
    }

    /**
     * Returns the text after the first full-width colon, falling back to the first ASCII colon.
     * With no colon it returns an empty string, which parseFaqs treats as missing.
     */
    private String afterColon(@NonNull String value) {
        int separator = value.indexOf('：');
        if (separator < 0) separator = value.indexOf(':');
        return separator < 0 ? "" : value.substring(separator + 1).trim();
    }

    /**
     * Validates in order: name, avatar, a ready voice, script length, and QA content when QA is
     * on. It stops at the first failure with a field error or a toast. It then builds a draft in
     * which an uploaded portrait wins over a preset and the voice is a clone id or a preset
     * voiceType. It sends update when profileId > 0 and create otherwise.
     */
    private void save() {
        String profileName = text(name);
        if (profileName.isEmpty()) {
            showInputError(name, "请填写方案名称");
            return;
        }
        if (presetId <= 0 && portraitFileId <= 0) {
            toast("请选择数字人或上传人物照片");
            return;
        }
        if (selectedVoice == null || !selectedVoice.ready) {
            toast("请选择一个可用的播报声音");
            return;
        }
        String scriptText = text(script);
        if (scriptText.length() < MIN_SCRIPT_CHARACTERS) {
            showInputError(script, "直播话术至少需要 " + MIN_SCRIPT_CHARACTERS + " 字，还需输入 "
                    + (MIN_SCRIPT_CHARACTERS - scriptText.length()) + " 字");
            return;
        }
        // With QA on, save needs at least one complete FAQ or some knowledge text.
        if (qaEnabled.isChecked() && collectFaqs().isEmpty() && text(knowledge).isEmpty()) {
            showInputError(knowledge, "请生成常见问答或填写补充资料");
            return;
        }
        SmartLiveProfileDraft draft = new SmartLiveProfileDraft(profileName);
        if (portraitFileId > 0) draft.uploadedPortrait(portraitFileId);
        else draft.presetAvatar(presetId);
        draft.script(text(subject), scriptText);
        if (selectedVoice.isClone()) draft.clonedVoice(selectedVoice.voiceCloneId);
        else draft.presetVoice(selectedVoice.voiceType);
        draft.questionAnswering(qaEnabled.isChecked(), encodeKnowledge());
        draft.viewerWelcome(welcomeEnabled.isChecked(), text(welcomeTemplate));
        // autoAnswerQuestions follows the same QA switch as the flag passed to questionAnswering.
        draft.autoAnswerQuestions = qaEnabled.isChecked();

        setBusy(true);
        ImCallback<SmartLiveProfile> callback = new ImCallback<SmartLiveProfile>() {
            @Override public void onSuccess(@NonNull SmartLiveProfile result) {
                // Taking the returned id means a later save updates this profile instead of
                // creating another.
                setBusy(false); profileId = result.id;
                // Replace the saved profile in place, or put a new one first.
                boolean replaced = false;
                for (int i = 0; i < profiles.size(); i++) {
                    if (profiles.get(i).id == result.id) { profiles.set(i, result); replaced = true; break; }
                }
                if (!replaced) {
                    List<SmartLiveProfile> merged = new ArrayList<>();
                    merged.add(result);
                    merged.addAll(profiles);
                    profiles = merged;
                }
                updateProfileState();
                if (listener != null) listener.onSaved(result);
                else toast("直播方案已保存");
            }
            @Override public void onError(@NonNull ImException error) {
                setBusy(false); toast("保存失败：" + friendly(error));
            }
        };
        if (profileId > 0) ImSdk.client().smartLive().update(profileId, draft, callback);
        else ImSdk.client().smartLive().create(draft, callback);
    }

    /**
     * Hands off to the host when a listener exists; otherwise pops the activity's back stack while
     * the fragment is attached.
     */
    private void close() {
        if (listener != null) listener.onCancel();
        else if (isAdded()) requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Busy state shows the spinner and disables save and both generate buttons; other buttons stay
     * enabled. Nothing happens if the views are not bound yet.
     */
    private void setBusy(boolean busy) {
        if (loading == null) return;
        loading.setVisibility(busy ? View.VISIBLE : View.GONE);
        save.setEnabled(!busy); generate.setEnabled(!busy); regenerate.setEnabled(!busy);
    }

    /**
     * Counts trimmed characters, the same measure that save() checks against the minimum.
     */
    private void updateScriptCount() {
        if (scriptCount != null) {
            scriptCount.setText(text(script).length() + " 字 · 至少 " + MIN_SCRIPT_CHARACTERS + " 字");
        }
    }

    @Nullable
    private TextInputLayout inputLayout(@NonNull EditText input) {
        for (ViewParent parent = input.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof TextInputLayout) return (TextInputLayout) parent;
        }
        return null;
    }

    /**
     * Shows the error on the wrapper, or on the field itself, and focuses it. After layout it
     * scrolls the target into view and announces the message for accessibility. post() defers this
     * until the view has a size, and the attach check skips views already removed.
     */
    private void showInputError(@NonNull EditText input, @NonNull String message) {
        TextInputLayout layout = inputLayout(input);
        if (layout != null) layout.setError(message);
        else input.setError(message);
        input.requestFocus();

        View scrollTarget = layout != null ? layout : input;
        scrollTarget.post(() -> {
            if (!scrollTarget.isAttachedToWindow()) return;
            Rect visibleArea = new Rect(0, 0, scrollTarget.getWidth(), scrollTarget.getHeight());
            scrollTarget.requestRectangleOnScreen(visibleArea, false);
            scrollTarget.announceForAccessibility(message);
        });
    }

    private void clearErrorOnEdit(@NonNull EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                TextInputLayout layout = inputLayout(input);
                if (layout != null) layout.setError(null);
                else input.setError(null);
            }
        });
    }

    /**
     * Trimmed text, never null; every emptiness and length check in the form uses it.
     */
    private String text(@NonNull EditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    private String safe(@Nullable String value) { return value == null ? "" : value; }
    /**
     * Replaces line breaks with spaces, so each FAQ takes exactly one Q line and one A line in
     * encodeKnowledge.
     */
    private String oneLine(@Nullable String value) { return safe(value).replace('\n', ' ').replace('\r', ' ').trim(); }

    /**
     * Shows the exception message as it is, a generic network text when it is empty, or a
     * regenerate hint when it mentions a timeout. Lowercasing with Locale.US keeps the match
     * independent of the device language.
     */
    private String friendly(@NonNull ImException error) {
        String message = error.getMessage();
        if (TextUtils.isEmpty(message)) return "网络异常，请稍后重试";
        String normalized = message.toLowerCase(Locale.US);
        if (normalized.contains("timeout") || normalized.contains("timed out")) {
            return "服务生成时间较长，请点击重新生成";
        }
        return message;
    }

    /**
     * Uses the ContentResolver's type for the uri, or the fallback when the type is unknown or
     * empty.
     */
    private String mime(@NonNull Uri uri, @NonNull String fallback) {
        String value = requireContext().getContentResolver().getType(uri);
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Maps MIME substrings to file extensions, for example image/png to .png and audio/mpeg to
     * .mp3. JPEG, MP4 and unknown types use the caller's fallback, which is .jpg for portraits and
     * .m4a for voice.
     */
    private String extensionFor(@NonNull Uri uri, @NonNull String fallback) {
        String mime = mime(uri, "");
        if (mime.contains("wav")) return ".wav";
        if (mime.contains("mpeg") || mime.contains("mp3")) return ".mp3";
        if (mime.contains("png")) return ".png";
        if (mime.contains("webp")) return ".webp";
        return fallback;
    }

    /**
     * Duration in milliseconds from the media metadata, or -1 when it is missing or unreadable.
     * The retriever is released in finally on every path.
     */
    private long audioDuration(@NonNull Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(requireContext(), uri);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? -1 : Long.parseLong(value);
        } catch (Exception error) {
            return -1;
        } finally {
            try { retriever.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Copies the uri's stream into a timestamped cache file in 8 KB chunks. Returns null if the
     * stream cannot be opened or any I/O step throws; the streams are closed by
     * try-with-resources.
     */
    @Nullable
    private File copyToCache(@NonNull Uri uri, @NonNull String extension, @NonNull String prefix) {
        try {
            File target = new File(requireContext().getCacheDir(), "im_smart_" + prefix + "_" + System.currentTimeMillis() + extension);
            try (InputStream input = requireContext().getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(target)) {
                if (input == null) return null;
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                return target;
            }
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Converts dp to pixels with rounding; for example, 56dp at density 2.75 gives 154px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows a toast only while the fragment is attached, replacing an empty message with a generic
     * failure text. This lets late network callbacks call it without their own checks.
     */
    private void toast(@Nullable String message) {
        if (isAdded()) Toast.makeText(requireContext(),
                TextUtils.isEmpty(message) ? "操作失败，请稍后重试" : message, Toast.LENGTH_LONG).show();
    }

    /**
     * Ends an active recording without uploading and releases the preview player before the views
     * are destroyed.
     */
    @Override
    public void onDestroyView() {
        if (recorder != null) stopRecording(false);
        stopVoicePreview();
        super.onDestroyView();
    }

    /**
     * View references for one FAQ row. FaqRow objects are compared by identity, which lets the
     * delete handler remove exactly its own row from faqRows.
     */
    private static final class FaqRow {
        final View root;
        final TextView number;
        final EditText question;
        final EditText answer;

        FaqRow(@NonNull View root) {
            this.root = root;
            number = root.findViewById(R.id.im_smart_faq_number);
            question = root.findViewById(R.id.im_smart_faq_question);
            answer = root.findViewById(R.id.im_smart_faq_answer);
        }
    }

    /**
     * Receives the preset tapped in the grid.
     */
    private interface AvatarPickListener {
        void onPick(ApiDtos.DigitalHumanPreset preset);
    }

    /**
     * Grid adapter for presets. Each card gets a status label chosen in priority order:
     * live-ready, then mobile-ready photo2d, then other photo2d, then preview template. The card
     * whose id equals the fragment's current presetId gets a thicker highlight stroke.
     */
    private final class AvatarPickerAdapter extends RecyclerView.Adapter<AvatarPickerAdapter.Holder> {
        private final List<ApiDtos.DigitalHumanPreset> items;
        private final AvatarPickListener listener;

        AvatarPickerAdapter(List<ApiDtos.DigitalHumanPreset> items, AvatarPickListener listener) {
            this.items = items; this.listener = listener;
        }

        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(getLayoutInflater().inflate(R.layout.im_item_smart_avatar_option, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
            ApiDtos.DigitalHumanPreset item = items.get(position);
            holder.name.setText(item.name);
            // modelFormat is compared case-insensitively, and a null capabilities object counts as
            // not mobile-ready.
            boolean is2d = "photo2d".equalsIgnoreCase(item.modelFormat);
            boolean mobile2dReady = is2d && item.capabilities != null && item.capabilities.mobileReady;
            holder.state.setText(item.liveReady ? "可直接直播"
                    : mobile2dReady ? "手机测试素材"
                    : is2d ? "素材待就绪" : "预览模板");
            holder.state.setTextColor(Color.parseColor(item.liveReady ? "#16A34A" : "#667085"));
            holder.card.setStrokeColor(Color.parseColor(item.id == presetId ? "#2563EB" : "#E1E7F0"));
            holder.card.setStrokeWidth(dp(item.id == presetId ? 2 : 1));
            // A missing cover shows the background drawable directly; otherwise Glide uses the
            // same drawable as a placeholder while it loads and center-crops the image.
            if (TextUtils.isEmpty(item.coverUrl)) holder.image.setImageResource(R.drawable.im_smart_avatar_bg);
            else Glide.with(ImSmartLiveSetupFragment.this).load(item.coverUrl)
                    .placeholder(R.drawable.im_smart_avatar_bg).centerCrop().into(holder.image);
            holder.card.setOnClickListener(v -> listener.onPick(item));
        }

        @Override public int getItemCount() { return items.size(); }

        final class Holder extends RecyclerView.ViewHolder {
            final MaterialCardView card;
            final ImageView image;
            final TextView name;
            final TextView state;

            Holder(@NonNull View itemView) {
                super(itemView);
                card = itemView.findViewById(R.id.im_avatar_option_card);
                image = itemView.findViewById(R.id.im_avatar_option_image);
                name = itemView.findViewById(R.id.im_avatar_option_name);
                state = itemView.findViewById(R.id.im_avatar_option_state);
            }
        }
    }

    /**
     * List adapter for voices. It highlights the row whose id matches selectedVoice, sends card
     * taps to the pick listener and button taps to the preview listener.
     */
    private final class VoicePickerAdapter extends RecyclerView.Adapter<VoicePickerAdapter.Holder> {
        private final List<SmartLiveVoice> items;
        private final VoicePickListener pickListener;
        private final VoicePreviewListener previewListener;

        VoicePickerAdapter(List<SmartLiveVoice> items, VoicePickListener pickListener,
                           VoicePreviewListener previewListener) {
            this.items = items;
            this.pickListener = pickListener;
            this.previewListener = previewListener;
        }

        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(getLayoutInflater().inflate(R.layout.im_item_smart_voice_option, parent, false));
        }

        @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
            SmartLiveVoice item = items.get(position);
            boolean selected = selectedVoice != null && safe(selectedVoice.id).equals(safe(item.id));
            // The badge depends first on whether the voice is a clone, then on whether voiceType
            // contains the male marker; every other platform voice gets the remaining label.
            holder.avatar.setText(item.isClone() ? "我" : (!TextUtils.isEmpty(item.voiceType)
                    && item.voiceType.contains("_male_") ? "男" : "女"));
            holder.name.setText(item.name);
            holder.meta.setText(item.isClone() ? "我的复刻声音" : "Vocalis 本地人物音色");
            holder.selected.setVisibility(selected ? View.VISIBLE : View.GONE);
            holder.card.setStrokeColor(Color.parseColor(selected ? "#2563EB" : "#E1E7F0"));
            holder.card.setStrokeWidth(dp(selected ? 2 : 1));
            holder.preview.setText("试听");
            // Previews are disabled for cloned voices, matching previewVoice's refusal. The button
            // text is reset on each bind because holders are reused and may still show a loading
            // or stop label.
            holder.preview.setEnabled(!item.isClone());
            holder.preview.setOnClickListener(v -> previewListener.onPreview(item, holder.preview));
            holder.card.setOnClickListener(v -> pickListener.onPick(item));
        }

        @Override public int getItemCount() { return items.size(); }

        final class Holder extends RecyclerView.ViewHolder {
            final MaterialCardView card;
            final TextView avatar;
            final TextView name;
            final TextView meta;
            final TextView selected;
            final android.widget.Button preview;

            Holder(@NonNull View itemView) {
                super(itemView);
                card = itemView.findViewById(R.id.im_voice_option_card);
                avatar = itemView.findViewById(R.id.im_voice_option_avatar);
                name = itemView.findViewById(R.id.im_voice_option_name);
                meta = itemView.findViewById(R.id.im_voice_option_meta);
                selected = itemView.findViewById(R.id.im_voice_option_selected);
                preview = itemView.findViewById(R.id.im_voice_option_preview);
            }
        }
    }
}
