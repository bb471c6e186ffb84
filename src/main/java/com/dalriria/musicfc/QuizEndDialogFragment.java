/*
 * Builds the end-of-quiz alert that shows the time taken and offers two choices, each logged to
 * Firebase Analytics. Restart finds the detail fragment in its container and calls restartQuiz on
 * it. Ending removes the tagged detail fragment or, without one, passes a back press to the host
 * activity. QuizDetailFragment supplies the TIME_TAKEN argument and calls setCancelable(false), so
 * back presses and outside touches do not close the dialog.
 */
package com.dalriria.musicfc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

public class QuizEndDialogFragment extends DialogFragment
{
    public static final String FIREBASE_QUIZ_END = "FIREBASE_QUIZ_END";
    public static final String END = "END";
    public static final String FIREBASE_QUIZ_RESTART = "FIREBASE_RESTART_BUTTON";
    public static final String FIREBASE_RESTART_QUIZ = "FIREBASE_RESTART_QUIZ";
    public static final String RESTART = "RESTART";

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle bundle = getArguments();
        // TIME_TAKEN is the chronometer base minus the current time, so it is negative. Flipping
        // the sign and dividing by 1000 gives seconds, e.g. -45300 becomes 45.3.
        float time = (bundle.getLong("TIME_TAKEN") / 1000.0f) * -1;

        // Use AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getResources().getString(R.string.dialog_quiz_end, time))
                .setPositiveButton(R.string.ok_restart_quiz, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString(FIREBASE_QUIZ_RESTART, RESTART);
                        mFirebaseAnalytics.logEvent(FIREBASE_RESTART_QUIZ, bundle);

                        // Restart the quiz.
                        QuizDetailFragment quizDetailFragment = (QuizDetailFragment) getActivity().
                                getSupportFragmentManager().findFragmentById(R.id.quiz_detail_container);
                        // The fragment in quiz_detail_container is cast to QuizDetailFragment.
                        // restartQuiz zeroes the score, picks a fresh image set and restarts the
                        // chronometer from the current time.
                        quizDetailFragment.restartQuiz();
                    }
                })

                .setNegativeButton(R.string.ok_end_quiz, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // exit quiz and return to QuizList screen

                        Bundle bundle = new Bundle();
                        bundle.putString(FIREBASE_QUIZ_END, END);
                        mFirebaseAnalytics.logEvent(FIREBASE_RESTART_QUIZ, bundle);

                        // QuizListActivity adds the detail fragment under FRAGMENT_TAG in two-pane
                        // mode, and removing it leaves the quiz list showing. Without that tag,
                        // the host activity handles a back press instead.
                        if (getActivity().getSupportFragmentManager().
                                findFragmentByTag(QuizListActivity.FRAGMENT_TAG) != null)
                        {
                            Fragment quizDetailFragment = getActivity().getSupportFragmentManager().
                                    findFragmentByTag(QuizListActivity.FRAGMENT_TAG);
                            getActivity().getSupportFragmentManager().beginTransaction().
                                    remove(quizDetailFragment).commit();
                            QuizEndDialogFragment.this.dismiss();
                        } else
                        {
                            getActivity().onBackPressed();
                        }
                    }
                });

        return builder.create();
    }
}
