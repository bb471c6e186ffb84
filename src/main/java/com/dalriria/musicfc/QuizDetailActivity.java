/*
 * Builds the handset quiz screen by inflating its layout and installing the toolbar as the action
 * bar. On a fresh start only, it copies the QUIZ_SELECTION extra from the launching intent into
 * the arguments of a new QuizDetailFragment and adds that fragment to quiz_detail_container.
 */
package com.dalriria.musicfc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts QuizDetailFragment on handsets, where the quiz has a screen of its own.
 */
public class QuizDetailActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz_detail);
        // Must follow setContentView, because the toolbar is looked up in the layout it inflates.
        setSupportActionBar(findViewById(R.id.toolbar));

        // After a rotation the fragment manager restores the quiz fragment itself.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            // A launching intent without this extra puts null into the fragment's arguments.
            arguments.putString(QuizListActivity.QUIZ_SELECTION,
                    getIntent().getStringExtra(QuizListActivity.QUIZ_SELECTION));
            QuizDetailFragment detailFragment = new QuizDetailFragment();
            detailFragment.setArguments(arguments);
            // No FRAGMENT_TAG here: QuizEndDialogFragment then ends the quiz with onBackPressed.
            getSupportFragmentManager().beginTransaction().
                    add(R.id.quiz_detail_container, detailFragment).commit();
        }
    }
}
