/*
 * Builds and shows an AlertDialog whose custom content view picks one of three button rows and
 * reports the tapped button to a DialogResultListener as a number. Callers set up the object with
 * setTexts(), setGravityMode() and setListener() before show(), because show() reads those fields
 * when it builds a new view and dialog. Each show() call replaces the dialog field, and the button
 * handlers read that field when clicked, so they dismiss the most recently shown dialog. Result 0
 * means no, first, cancelled or skipped; 1 means ok, yes or second; 2 means third.
 */
package com.brivilin.magnifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MessageDialog {
    private AlertDialog dialog;
    private Activity activity;
    /**
     * Button captions applied at the end of show(); a null caption keeps the text from the layout.
     */
    String firstText, secondText, thirdText;
    private int title_color;
    private int defaultGravity;
    private boolean cancelable;
    /**
     * Read only when MessageView is created inside show(), so changing it later does not affect a
     * dialog already on screen.
     */
    int gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    private DialogResultListener listener = null;

    MessageDialog(final Activity activity) {
        this.activity = activity;
        defaultGravity = Gravity.CENTER | Gravity.CENTER_VERTICAL;

        firstText = null;
        secondText = null;
        thirdText = null;
        cancelable = false;
    }

    // 버튼의 글자를 직업 설정한다.
    public void setTexts(String text1, String text2, String text3) {
        firstText = text1;
        secondText = text2;
        thirdText = text3;
    }

    public void show(final int id, final String title, final String message, final String detail) {
        // 액티비티가 종료된 경우.
        if (activity.isFinishing()) {
            // When the activity is finishing, no dialog is built and the listener gets 0 at once,
            // the same value as a cancel.
            if (listener != null) {
                listener.onDialogResult(0, null);
            }
            return;
        }

        MessageView msgView = new MessageView(activity.getApplicationContext());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(msgView);

        dialog = builder.create();
        // With cancelable false, a touch outside does not close the dialog; a cancel by other
        // means still reaches the cancel listener below and reports 0.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(defaultGravity);
        }
        dialog.show();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDialogResult(0, null);
                }
            }
        });

        // 기본 크기를 지정(z화면 크기의 90%이 가로 크기를 넘지 않도록 한다.)
        Point size = ScreenUtil.getScreenSize(activity);
        // Width is 90% of the screen width but at most 400 dp. A 1440 px screen at density 2 gives
        // min(1296, 800) = 800 px, while 1080 px at density 3 gives min(972, 1200) = 972 px.
        int width = (int) (size.x * 0.9f);
        width = Math.min(width, ScreenUtil.dpToPx(activity, 400));
        if (dialog.getWindow() != null) {
            // The window background is made transparent so only the content view's own drawing
            // shows; the height wraps the content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        msgView.showContent(id, title, message, detail);
        msgView.setButtonTexts(firstText, secondText, thirdText);
    }

    /**
     * Mode 0 aligns the message text to the start, 1 to the end, and any other value centres it;
     * the change takes effect only at the next show().
     */
    public void setGravityMode(int mode) {
        if (mode == 0) {
            gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        } else if (mode == 1) {
            gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        } else {
            gravity = Gravity.CENTER | Gravity.CENTER_VERTICAL;
        }
    }

    // 유저 이벤트 전달을 위한 리스너 등록
    public void setListener(DialogResultListener listener) {
        this.listener = listener;
    }

    // 유저 이벤트를 전달하기 위한 리스너
    public interface DialogResultListener {
        void onDialogResult(int result, String text);
    }

    private class MessageView extends LinearLayout {
        private TextView titleView, actionView;
        private ExTextView messageView;
        private RelativeLayout oneChoiceView, twoChoiceView, threeChoiceView;
        private TextView okButton, yesButton, noButton;
        private TextView firstButton, secondButton, thirdButton;

        public MessageView(Context context) {
            super(context);
            initViews(context);
        }

        /**
         * Inflates the dialog layout into this view and sizes the text from
         * DisplayConfig.textMaxSize: the message and detail one below it, the title two above. It
         * hides all three button rows and wires each of the six buttons through a
         * DebouncedClickListener, which drops taps within 400 ms of the previous one.
         */
        private void initViews(Context context) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.view_dlg_message, this, true);

            titleView = findViewById(R.id.titleText);
            messageView = findViewById(R.id.mesgText);
            actionView = findViewById(R.id.actionText);
            actionView.setVisibility(View.GONE);  // 기본은 숨김 상태로 한다.
            actionView.setGravity(Gravity.START);
            messageView.setGravity(gravity);
            actionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplayConfig.textMaxSize - 1);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplayConfig.textMaxSize - 1);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DisplayConfig.textMaxSize + 2);
            messageView.setTextColor(0xFF4F4F4F);

            twoChoiceView = findViewById(R.id.twoChoiceView);
            threeChoiceView = findViewById(R.id.threeChoiceView);
            oneChoiceView = findViewById(R.id.oneChoiceView);
            oneChoiceView.setVisibility(View.GONE);
            twoChoiceView.setVisibility(View.GONE);
            threeChoiceView.setVisibility(View.GONE);

            okButton = findViewById(R.id.okBtn);
            // Every button dismisses first and then reports: ok, yes and second report 1, no and
            // first report 0, and third reports 2.
            okButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDialogResult(1, null);
                    }
                }
            });
            noButton = findViewById(R.id.noBtn);
            noButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDialogResult(0, null);
                    }
                }
            });
            yesButton = findViewById(R.id.yesBtn);
            yesButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDialogResult(1, null);
                    }
                }
            });

            firstButton = findViewById(R.id.firstBtn);
            firstButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDialogResult(0, null);
                    }
                }
            });
            secondButton = findViewById(R.id.secondBtn);
            secondButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDialogResult(1, null);
                    }
                }
            });
            thirdButton = findViewById(R.id.thirdBtn);
            thirdButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onDialogResult(2, null);
                    }
                }
            });
        }

        /**
         * The first caption labels no, ok and first, the second labels yes and second, and the
         * third labels only third, so each row reads its captions from the same three strings.
         */
        public void setButtonTexts(String text1, String text2, String text3) {
            if (text1 != null) {
                noButton.setText(text1);
                okButton.setText(text1);
                firstButton.setText(text1);
            }
            if (text2 != null) {
                yesButton.setText(text2);
                secondButton.setText(text2);
            }
            if (text3 != null) {
                thirdButton.setText(text3);
            }
        }

        public void showContent(int id, String title, String message, String detail) {
            oneChoiceView.setVisibility(View.GONE);
            twoChoiceView.setVisibility(View.GONE);
            threeChoiceView.setVisibility(View.GONE);

            View choice;
            // id 100 shows the two-button row, 400 the three-button row, and any other id the
            // single ok button; the other rows stay hidden.
            if (id == 100) {
                choice = twoChoiceView;
            } else if (id == 400) {
                choice = threeChoiceView;
            } else {
                choice = oneChoiceView;
            }

            choice.setVisibility(View.VISIBLE);

            // The red tint is applied only when the title contains this word; other titles keep
            // the layout's colour, since show() builds a new view each time.
            if (title != null) {
                // 삭제의 경우 제목 색상 값을 붉은색으로 지정한다.
                if (title.contains("삭제")) {
                    title_color = 0xFFFF5722;
                    titleView.setTextColor(title_color);
                }
                titleView.setText(title);
            }
            if (message != null) {
                messageView.setText(message);
            }
            // The detail text is always assigned, but the detail line becomes visible only when it
            // is non-null and non-empty.
            actionView.setText(detail);
            if (detail != null) {
                if (detail.length() > 0)
                    actionView.setVisibility(View.VISIBLE);
            }
        }
    }
}
