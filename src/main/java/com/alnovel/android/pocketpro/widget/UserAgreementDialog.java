/*
 * Dialog that shows the user agreement text, with the part from the first colon to the end
 * coloured blue and made tappable. Tapping that part opens the privacy policy in a browser, with
 * the page chosen by the system language. Disagree ends the app's process; agree records that the
 * app has been used and closes the dialog.
 */
package com.alnovel.android.pocketpro.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnovel.android.pocketpro.R;
import com.alnovel.android.pocketpro.utils.SPUtil;

import java.util.Locale;

public class UserAgreementDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Kept to read resources, start the browser activity and save the user's choice.
     */
    private Context mContext;

    public UserAgreementDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_user_agreement_dialog);
        initView();
    }

    private void initView() {
        Button disagreeButton = findViewById(R.id.btn_left);
        Button agreeButton = findViewById(R.id.btn_right);
        TextView contentTextView = findViewById(R.id.tv_content_view);
        disagreeButton.setOnClickListener(this);
        agreeButton.setOnClickListener(this);

        // 填充TextView内容，实现特殊文本部分内容
        String contentText = mContext.getResources().getString(R.string.user_agreement_content);
        // The span runs from the colon itself through the last character; for "Read: policy" that
        // is index 4 up to 12.
        int start = contentText.indexOf(":");
        int end = contentText.length();
        SpannableString ss = new SpannableString(contentText);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(mContext.getResources()
                .getColor(R.color.blue_026dff));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 在浏览器中打开协议链接
                openUrlInBrowser();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // 去掉下划线
                ds.setUnderlineText(false);
            }
        };
        ss.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod routes taps to the ClickableSpan; without it the span is drawn but
        // does not react.
        contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Replaces the default highlight shown while the link is pressed.
        contentTextView.setHighlightColor(mContext.getResources().getColor(R.color.wight_ffffff));
        contentTextView.setText(ss);
    }

    private void openUrlInBrowser() {
        Uri uri;
        // 根据系统语言选择隐私政策网址
        if (mContext.getResources().getConfiguration().locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            uri = Uri.parse("https://www.vendor.example/en/privacy-policy");
        } else {
            uri = Uri.parse("https://www.vendor.example/politique-de-confidentialite");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // This dialog is the shared click listener for both buttons, so they are told apart by
        // view id.
        switch (v.getId()) {
            case R.id.btn_left:
                // 结束进程
                Process.killProcess(Process.myPid());
                dismiss();
                break;
            case R.id.btn_right:
                // 存储为继续使用App状态
                SPUtil.getInstance(mContext).notFirstUsrApp();
                dismiss();
                break;
            default:
                break;
        }
    }
}
