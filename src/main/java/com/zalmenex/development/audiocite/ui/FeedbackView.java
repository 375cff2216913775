/*
 * A compound view that asks whether the user liked the app and runs a small state machine driven
 * by its two text buttons. Each click maps the current _state to the next one and calls syncView,
 * which sets the message and button visibility for that state. The four end states hide both
 * buttons, record through FeedbackController that feedback was given, and then call the main
 * controller: askForFeedback after a yes and dismissFeedbackForm after a no.
 */
package com.zalmenex.development.audiocite.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmenex.development.audiocite.R;

public class FeedbackView extends LinearLayout {

    /**
     * States are plain ints; only INITIAL, LOVED and HATED accept clicks, and the rest are end
     * states.
     */
    private static final int STATE_INITIAL = 0;
    private static final int STATE_LOVED = 1;
    private static final int STATE_HATED = 2;
    private static final int STATE_LOVED_GIVE_FEEDBACK = 3;
    private static final int STATE_LOVED_NO_FEEDBACK = 4;
    private static final int STATE_HATED_GIVE_FEEDBACK = 5;
    private static final int STATE_HATED_NO_FEEDBACK = 6;

    private TextView _messageTextView;
    private TextView _yesButtonTextView;
    private TextView _noButtonTextView;

    private int _state = STATE_INITIAL;

    public FeedbackView(Context context) {
        super(context);
        initializeControl(context);
    }

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeControl(context);
    }

    /**
     * Both constructors end here; inflating with this as the root adds the layout's views as
     * children, which is why findViewById on this finds them.
     */
    private void initializeControl(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.feedback_control, this);
        _messageTextView = findViewById(R.id.feedback_message);
        _yesButtonTextView = findViewById(R.id.feedback_yes_button);
        _noButtonTextView = findViewById(R.id.feedback_no_button);
        _yesButtonTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Yes moves INITIAL to LOVED, and LOVED to LOVED_GIVE_FEEDBACK; from HATED, yes
                // also leads to LOVED_GIVE_FEEDBACK.
                switch (_state) {
                    case STATE_INITIAL:
                        _state = STATE_LOVED;
                        break;
                    case STATE_LOVED:
                        _state = STATE_LOVED_GIVE_FEEDBACK;
                        break;
                    case STATE_HATED:
                        _state = STATE_LOVED_GIVE_FEEDBACK;
                        break;
                    // End states hide both buttons in syncView, so this throws only if a click
                    // still arrives after one of them is reached.
                    default:
                        throw new IllegalStateException();
                }

                syncView();
            }
        });
        _noButtonTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // No moves INITIAL to HATED; from LOVED or HATED it ends in the matching
                // NO_FEEDBACK state.
                switch (_state) {
                    case STATE_INITIAL:
                        _state = STATE_HATED;
                        break;
                    case STATE_LOVED:
                        _state = STATE_LOVED_NO_FEEDBACK;
                        break;
                    case STATE_HATED:
                        _state = STATE_HATED_NO_FEEDBACK;
                        break;
                    default:
                        throw new IllegalStateException();
                }

                syncView();
            }
        });
        // At construction _state is STATE_INITIAL, so this first call only draws the question and
        // runs no end-state side effects.
        syncView();
    }

    /**
     * Every end-state case saves feedback as given and calls the main controller, so this method
     * runs those side effects only when a click moves _state into one of them.
     */
    private void syncView() {
        switch (_state) {
            case STATE_INITIAL:
                _messageTextView.setText("Avez-vous aimé cet application?");
                _yesButtonTextView.setVisibility(VISIBLE);
                _noButtonTextView.setVisibility(VISIBLE);
                break;
            case STATE_LOVED:
                _messageTextView.setText("Alors, ça vous dirait de laisser un avis sur Google Play Store?");
                _yesButtonTextView.setVisibility(VISIBLE);
                _noButtonTextView.setVisibility(VISIBLE);
                break;
            case STATE_HATED:
                _messageTextView.setText("Voudriez-vous nous faire part de votre expérience?");
                _yesButtonTextView.setVisibility(VISIBLE);
                _noButtonTextView.setVisibility(VISIBLE);
                break;
            case STATE_LOVED_GIVE_FEEDBACK:
                _messageTextView.setText("Merci!");
                _yesButtonTextView.setVisibility(GONE);
                _noButtonTextView.setVisibility(GONE);
                // Once FeedbackData records feedback as given, FeedbackController.askForFeedback
                // returns false from then on.
                FeedbackController.getInstance().saveFeedbackGiven();
                MainControllerProvider.getMainController().askForFeedback();
                break;
            case STATE_HATED_GIVE_FEEDBACK:
                _messageTextView.setText("Merci!");
                _yesButtonTextView.setVisibility(GONE);
                _noButtonTextView.setVisibility(GONE);
                FeedbackController.getInstance().saveFeedbackGiven();
                MainControllerProvider.getMainController().askForFeedback();
                break;
            case STATE_LOVED_NO_FEEDBACK:
                _messageTextView.setText("Pas de problème, on ne va pas vous déranger davantage");
                _yesButtonTextView.setVisibility(GONE);
                _noButtonTextView.setVisibility(GONE);
                FeedbackController.getInstance().saveFeedbackGiven();
                MainControllerProvider.getMainController().dismissFeedbackForm();
                break;
            case STATE_HATED_NO_FEEDBACK:
                _messageTextView.setText("Pas de problème, on ne va pas vous déranger davantage");
                _yesButtonTextView.setVisibility(GONE);
                _noButtonTextView.setVisibility(GONE);
                FeedbackController.getInstance().saveFeedbackGiven();
                MainControllerProvider.getMainController().dismissFeedbackForm();
                break;
        }
    }
}
