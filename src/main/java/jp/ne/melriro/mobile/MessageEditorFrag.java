/*
 * Builds a full-screen editor for writing a text message to one user, identified by the target ID
 * and name held in the fragment's arguments or saved state. onCreate loads those values.
 * onCreateView builds, in code, a title bar with back and send buttons, a "To." line, and an
 * EditText inside a ScrollView; the fragment itself listens to both the buttons and the text. Each
 * edit passes through InputLengthFilter, which rejects input that would make the text too long,
 * and afterTextChanged enables send only while non-blank text remains. Sending builds a
 * CRLF-delimited message and hands it to m_maInterface only when the target is in the activity's
 * client list.
 */
package jp.ne.melriro.mobile;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import jp.ne.melriro.data.repository.LogFileManager;
import jp.ne.melriro.presentation.fragment.BaseFragment;

public class MessageEditorFrag extends BaseFragment implements View.OnClickListener, TextWatcher {
    /**
     * Target ID and display name, filled from a bundle by loadBundleData in onCreate and set to
     * null after a successful send.
     */
    private        String       m_targetId   = "";                 // 送信先のID
    private        String       m_targetName = "";                 // 送信先の名前
    /**
     * Tag values put on the nav bar buttons and matched in onClick to tell back from send.
     */
    private static final int BACK_BTN = 1;             // 戻るボタン
    private static final int SEND_BTN = 2;             // 送信ボタン
    private Button     m_btSend;                       // 送信ボタン
    private EditText   m_etEditor;                     // メッセージ入力エディタ
    /**
     * Wraps the editor; afterTextChanged compares its height with the text height to choose the
     * editor's layout.
     */
    private ScrollView m_svEditor;                     // メッセージ入力エディタのスクロール枠


    /**
     * ブランドルにデータを格納する
     * @param targetId 送信先のユーザID
     * @param targetName 送信先のユーザ名前
     */
    public void setBundleData(String targetId, String targetName){
        // Writes into the existing arguments bundle when there is one, so setArguments is called
        // only when a fresh bundle was created here.
        boolean bNewBundle = true;
        Bundle b = new Bundle();
        if(getArguments() != null) {
            b = getArguments();
            bNewBundle = false;
        }
        b.putString("targetId", targetId);
        b.putString("targetName", targetName);
        if(bNewBundle) { setArguments(b); }
    }


    /** ブランドルデータからパースする */
    @Override
    protected void loadBundleData(Bundle bundle){
        // Keys must match those written by setBundleData.
        m_targetId   = bundle.getString("targetId");
        m_targetName = bundle.getString("targetName");
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // When the fragment is recreated, saved state takes precedence over the original
        // arguments.
        if(savedInstanceState != null){
            loadBundleData(savedInstanceState);
        }else if(getArguments() != null){
            loadBundleData(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base, container, false);

        LinearLayout baseLinearLayout = view.findViewById(R.id.frag_base_linear);
        baseLinearLayout.setOrientation(LinearLayout.VERTICAL);
        baseLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));         // 登録するViewのレイアウトを設定


        // タイトルバー配置
        LinearLayout titleBar = new LinearLayout(m_context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setPadding(getPixel(R.dimen.padding_s), 0, getPixel(R.dimen.padding_s), 0);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(getColorCode(R.color.title_bar));
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPixel(R.dimen.title_bar_height)));         // 登録するViewのレイアウトを設定
        baseLinearLayout.addView(titleBar);

        // The back button is an ImageButton tagged with a String and the send button a Button
        // tagged with an Integer; onClick handles both by parsing the tag's string form.
        ImageButton backButton = makeNavBarImgBtn(R.drawable.back, BACK_BTN);
        TextView titleView = new TextView(m_context);
        titleView.setText(R.string.message_title_edit);
        titleView.setTextColor(getColorCode(R.color.white));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_S));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(getPixel(R.dimen.padding_m), 0, 0, 0);
        // Zero width with weight 1 lets the title take all the space left between the two buttons.
        titleView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        m_btSend = makeNavBarBtn(R.string.btn_send, SEND_BTN);
        // Send starts greyed out and unclickable; afterTextChanged enables it once non-blank text
        // is typed.
        m_btSend.setTextColor(getColorCode(R.color.btn_text_dis));
        m_btSend.setClickable(false);
        titleBar.addView(backButton);
        titleBar.addView(titleView);
        titleBar.addView(m_btSend);


        TextView textView = new TextView(m_context);
        // Shows "To." followed by the target name, read once when the view is created.
        textView.setText(String.format("%s%s", "To.", m_targetName));
        textView.setTextColor(getColorCode(R.color.basic_text));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_S));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setBackgroundColor(getColorCode(R.color.app_base));
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPixel(R.dimen.title_bar_height)));
        baseLinearLayout.addView(textView);


        // エディタ部分を作成
        m_svEditor = new ScrollView(m_context);
        // Fill-viewport stretches the editor to the visible height even when the text is short.
        m_svEditor.setFillViewport(true);
        m_svEditor.setBackgroundColor(getColorCode(R.color.app_base));
        m_svEditor.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        baseLinearLayout.addView(m_svEditor);


        LinearLayout editorBase = new LinearLayout(m_context);
        editorBase.setOrientation(LinearLayout.VERTICAL);
        editorBase.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_svEditor.addView(editorBase);


        m_etEditor = new AppCompatEditText(m_context);
        m_etEditor.setGravity(Gravity.TOP);
        // The fragment receives every text change, which it uses to toggle send and resize the
        // editor.
        m_etEditor.addTextChangedListener(this);
        // Replaces any default filters with the length limit defined below.
        m_etEditor.setFilters(new InputFilter[] {new InputLengthFilter()});
        // Turning off horizontal scrolling makes long lines wrap inside the editor.
        m_etEditor.setHorizontallyScrolling(false);
        m_etEditor.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_etEditor.setFocusable(true);
        editorBase.addView(m_etEditor);


        return view; // レイアウト全体を表す
    }


    @Override
    public void onResume() {
        super.onResume();
        // Focuses the editor and asks the host to show the keyboard on each resume; onDestroyView
        // hides it again.
        m_etEditor.requestFocus();
        if(m_maInterface != null)
            m_maInterface.showKeyBoard(m_etEditor, true);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if(m_maInterface != null)
            m_maInterface.hideKeyBoard(m_etEditor);
    }

    protected String getTargetId(){
        return m_targetId;
    }

    private Button makeNavBarBtn(int strId, int tag){
        Button btn = new Button(m_context);
        btn.setText(strId);
        btn.setTag(tag);
        // On tablets the width is a tenth of MainActivity.s_width in landscape or of s_height in
        // portrait, e.g. 1920 / 10 = 192 px. On phones the button wraps its text but is at least
        // two fifteenths of that size, e.g. 1080 * 2 / 15 = 144 px.
        if(AppModule.isTablet()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                btn.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.s_width / 10, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                btn.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.s_height / 10, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }else{
            btn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                btn.setMinWidth(MainActivity.s_width * 2 / 15);
            } else {
                btn.setMinWidth(MainActivity.s_height * 2 / 15);
            }
        }
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelFloat(R.dimen.font_size_S));
        btn.setTextColor(Color.WHITE);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setOnClickListener(this);
        return btn;
    }

    private ImageButton makeNavBarImgBtn(int resId, int tag){
        ImageButton ibButton = new ImageButton(m_context);
        ibButton.setImageResource(resId);
        // The tag is stored as a String here, unlike in makeNavBarBtn; onClick copes with both
        // through toString.
        ibButton.setTag(Integer.toString(tag));
        ibButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ibButton.setBackgroundColor(Color.TRANSPARENT);
        ibButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ibButton.setPadding(getPixel(R.dimen.padding_ss), getPixel(R.dimen.padding_m), getPixel(R.dimen.padding_ss), getPixel(R.dimen.padding_m));
        ibButton.setOnClickListener(this);
        return ibButton;
    }

    private void sendMessage(){
        MainActivity activity = (MainActivity) getActivity();
        // Nothing is sent unless the activity, its client list and the host interface are all
        // present.
        if (activity == null || activity.m_clientList == null || m_maInterface == null) {return;}

        // Header-style lines separated by CRLF and ended by an empty line; the body is the raw
        // editor text, so any line breaks typed go into the Message field as they are.
        String msg =
                "Type: " + "MESSAGE" + "\r\n" +
                        "UserID: " + m_targetId + "\r\n" +
                        "SrceUserName: " + s_infoAccessor.getUserInfo().getUserName() + "\r\n" +
                        "Message: " + m_etEditor.getText().toString() + "\r\n\r\n";

        // The message goes out only when a client has exactly the target ID; the first match
        // sends, closes the popup, logs, clears the target and returns.
        for(int i = 0; i < activity.m_clientList.size(); ++i){
            if(activity.m_clientList.get(i).m_userId.equals(m_targetId)){
                m_maInterface.sendMessage(msg); // メッセージ送信
                m_maInterface.hidePopupWindow(true);

                LogFileManager.writeLogFile(2, getString(R.string.log_msg_sent_message, m_targetId), false);

                m_targetId = null;
                m_targetName = null;
                return;
            }
        }

        // Reached when no client matched: logs the missing ID, hides the keyboard and shows a
        // short toast, leaving the editor open with its text.
        LogFileManager.writeLogFile(0, getString(R.string.log_destination_user_no_exist, m_targetId), false);

        if(m_maInterface != null) {
            m_maInterface.hideKeyBoard(m_etEditor);
            m_maInterface.dispToast(getString(R.string.message_err_not_found_user), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
        }
    }

    @Override
    public void onClick(View view) {
        // Both tag types arrive here as strings, so "1" and 1 parse alike.
        int tag = Integer.parseInt(view.getTag().toString());
        switch (tag) {
            case SEND_BTN:
                sendMessage();
                break;
            case BACK_BTN:
                if(m_maInterface != null) m_maInterface.hidePopupWindow(true);
                break;
                default:
                    break;
        }
    }

    /**
     * Accepts or rejects each edit as a whole. It takes the length of the text as it would be
     * after the edit, adds two for every newline, multiplies by four, and requires the result to
     * be under 1024 and the character count to be at most 512. Example: 200 characters with 10
     * newlines give (200 + 20) * 4 = 880, accepted; 256 characters with no newline give 1024,
     * rejected.
     */
    private class InputLengthFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // 入力文字列と既存の文字列を連結 (the part of dest that the input replaces is left out)
            String newText = source.subSequence(start, end).toString() + dest.subSequence(0, dstart) + dest.subSequence(dend, dest.length());
            int    index = 0;
            int    linefeedNum = 0;

            // 改行コードの数を算出
            while(newText.indexOf("\n", index) > -1) {
                linefeedNum += 2; // CLFの分まで見ておく
                // Resumes the search just past the newline found, so each one is counted once.
                index = newText.indexOf("\n", index) + 1;
            }

            // 最大文字数を超えていないかの確認
            if(((newText.length() + linefeedNum) * 4) < 1024 && newText.length() <= 512) {
                // A null result keeps the edit as typed.
                return null;
            }

            // An empty result drops the whole inserted text rather than truncating it to fit.
            return "";
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // 特に使わない
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 特に使わない
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // 日本の空白を半角に変換してtrim
        if(!isVisible()) {return;}
        // Full-width spaces become ASCII spaces before trimming, so text made only of either kind
        // counts as blank and keeps send disabled.
        String trimmed = editable.toString().replace("　", " ").trim();

        if("".equals(trimmed)){
            m_btSend.setClickable(false);
            m_btSend.setTextColor(getColorCode(R.color.text_grey_out));
        }else{
            m_btSend.setClickable(true);
            m_btSend.setTextColor(Color.WHITE);
        }

        // m_etEditorのレイアウトパラメータを修正
        int textHeight = m_etEditor.getLineCount() * m_etEditor.getLineHeight();

        if(textHeight < m_svEditor.getHeight()) {
            m_etEditor.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            m_etEditor.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
