/*
 * Shows the two clef image buttons. When one is tapped, it tells the host activity which quiz was
 * picked and logs that choice to Firebase Analytics. The analytics instance is fetched in
 * onCreate, before onCreateView wires the listeners that use it. Each listener passes one of two
 * fixed titles, which QuizDetailFragment.startQuiz later compares literally to choose its image
 * folder.
 */
package com.dalriria.musicfc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Selects the clef (i.e. the quiz)
 */
public class OptionFragment extends Fragment
{
    /**
     * Parameter key that carries the chosen quiz title in the start event; FIREBASE_START_QUIZ is
     * the event name itself.
     */
    public static final String FIREBASE_QUIZ_SELECTION = "FIREBASE_QUIZ_SELECTION";
    public static final String FIREBASE_START_QUIZ = "FIREBASE_START_QUIZ";

    private static final String LOG_TAG = "OptionFragment";
    /**
     * These titles must match, character for character, the strings that
     * QuizDetailFragment.startQuiz tests.
     */
    private static final String GCLEF = "Treble Clef Quiz";
    private static final String FCLEF = "Bass Clef Quiz";

    private Button gClefButton;
    private Button fClefButton;
    private Button quitButton;
    private ImageButton gClefImageButton;
    private ImageButton fClefImageButton;

    private OnClefButtonCallback mCallback;
    private FirebaseAnalytics mFirebaseAnalytics;

    // Container Activity must implement this interface
    public interface OnClefButtonCallback
    {
        void quizSelected(String quizSelection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.quiz_list, container, false);
        gClefImageButton = rootView.findViewById(R.id.imageButtonTreble);
        fClefImageButton = rootView.findViewById(R.id.imageButtonBass);
        gClefImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The host is looked up on every click rather than stored on attach. A host that
                // does not implement OnClefButtonCallback throws ClassCastException here.
                mCallback = (OnClefButtonCallback) getContext();
                mCallback.quizSelected(GCLEF);

                Bundle bundle = new Bundle();
                bundle.putString(FIREBASE_QUIZ_SELECTION, GCLEF);
                mFirebaseAnalytics.logEvent(FIREBASE_START_QUIZ, bundle);
            }
        });

        fClefImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mCallback = (OnClefButtonCallback) getContext();
                mCallback.quizSelected(FCLEF);

                Bundle bundle = new Bundle();
                bundle.putString(FIREBASE_QUIZ_SELECTION, FCLEF);
                mFirebaseAnalytics.logEvent(FIREBASE_START_QUIZ, bundle);
            }
        });

        return rootView;
    }
}
