package com.dalriria.musicfc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * An activity representing a list of quizzes. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of options, which when touched,
 * lead to a quiz_detail screen with appropriate images. On tablets, the activity
 * presents the list of items and item details side-by-side using two vertical panes.
 */
public class QuizListActivity extends AppCompatActivity implements OptionFragment.OnClefButtonCallback
{
    static final String LOG_TAG = "QuizListActivity";
    /**
     * Key for the chosen quiz title, used both as an Intent extra and as a fragment argument.
     */
    static final String QUIZ_SELECTION = "QUIZ_SELECTION";
    /**
     * Tag of the detail fragment added here; QuizEndDialogFragment looks it up to remove it.
     */
    static final String FRAGMENT_TAG = "DETAIL_FRAGMENT";

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_list);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        if (findViewById(R.id.quiz_detail_container) != null)
        {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }
    }

    private void beginQuiz()
    {
        QuizDetailFragment detailFragment = (QuizDetailFragment) getSupportFragmentManager().
                findFragmentByTag(QuizListActivity.FRAGMENT_TAG);
        detailFragment.startQuiz();
    }

    @Override
    public void quizSelected(String selection)
    {
        // In two-pane mode the quiz is hosted here. Otherwise QuizDetailActivity receives the
        // title as an extra and opens with a scene transition.
        if (mTwoPane) // show QuizDetailFragment directly in this activity
        {
            setQuizFragment(selection);
        }
        else
        {
            Intent detailIntent = new Intent(this, QuizDetailActivity.class);
            detailIntent.putExtra(QUIZ_SELECTION, selection);
            startActivity(detailIntent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle());
        }
    }

    private void setQuizFragment(String selection)
    {
        Bundle arguments = new Bundle();
        arguments.putString(QUIZ_SELECTION, selection);
        // A new fragment each time, so choosing a quiz always starts it fresh.
        QuizDetailFragment detailFragment = new QuizDetailFragment();
        detailFragment.setArguments(arguments);

        // Replace when a detail fragment is already attached, so only one quiz sits in the
        // container; add otherwise.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) != null)
        {
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.quiz_detail_container, detailFragment, FRAGMENT_TAG).commit();
        }
        else
        {
            getSupportFragmentManager().beginTransaction().
                    add(R.id.quiz_detail_container, detailFragment, FRAGMENT_TAG).commit();
        }

    }
}
