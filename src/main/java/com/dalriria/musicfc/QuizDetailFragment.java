package com.dalriria.musicfc;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles the quiz once it's been started.
 */
public class QuizDetailFragment extends Fragment
{
    private static final String LOG_TAG = QuizDetailFragment.class.getSimpleName();
    private static final String ALERT_DIALOG_FRAGMENT = "DIALOG_FRAGMENT";
    public static final String TOTAL_SCORE = "TotalScore";
    public static final String CHRONOMETER_TIME = "CHRONOMETER_TIME";
    public static final String END_TIME = "END_TIME";
    public static final String BITMAP_QUESTION = "BitmapQuestion";
    public static final String CORRECT_ANSWER = "CORRECTANSWER";
    public static final String AVERAGE_TIME = "AVERAGE_TIME";

    TextView mQuestionNumber;
    Chronometer mChronometerTimer;
    TextView mTextViewScore;
    Button mButtonA;
    Button mButtonB;
    Button mButtonC;
    Button mButtonD;
    Button mButtonE;
    Button mButtonF;
    Button mButtonG;
    Button mButtonH; // for hint
    ImageView mImageViewQuizQuestion;

    private List<String> quizImages;
    private List<String> quizImageNameList;
    private String pathNextImage;
    private String quizSelection;
    private String quizType; // gclef or fclef (to retrieve proper directory based on quiz selection)
    private String rightAnswer;
    private SecureRandom random;
    private int totalScore;
    /**
     * Average seconds per correct answer, shown in the score view; 0.0 until the first correct
     * answer.
     */
    double aveTime;
    private long pauseTime;
    private long endTime;
    private Handler handler;
    /**
     * Number of correct answers that ends a quiz, and also the number of distinct images drawn per
     * quiz.
     */
    private static final int QUESTIONS_PER_QUIZ = 10;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null)
        {
            quizSelection = arguments.getString(QuizListActivity.QUIZ_SELECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.quiz_detail, container, false);

        // Lists, random source and handler are recreated with each view, so they start empty after
        // rotation. onActivityCreated restores only score, image path, answer and timing.
        quizImageNameList = new ArrayList<>();
        quizImages = new ArrayList<>();
        random = new SecureRandom();
        handler = new Handler();

        // get references to Views
        mQuestionNumber = rootView.findViewById(R.id.textViewQuestionNumber);
        mTextViewScore = rootView.findViewById(R.id.textViewScore);
        mTextViewScore.setText(String.format("%.1f", aveTime));
        mChronometerTimer = rootView.findViewById(R.id.chronometer2);
        mImageViewQuizQuestion = rootView.findViewById(R.id.imageview_quiz_question);
        mButtonA = rootView.findViewById(R.id.buttonA);
        mButtonB = rootView.findViewById(R.id.buttonB);
        mButtonC = rootView.findViewById(R.id.buttonC);
        mButtonD = rootView.findViewById(R.id.buttonD);
        mButtonE = rootView.findViewById(R.id.buttonE);
        mButtonF = rootView.findViewById(R.id.buttonF);
        mButtonG = rootView.findViewById(R.id.buttonG);
        mButtonH = rootView.findViewById(R.id.buttonH);

        mButtonA.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkAnswer("a");
            }
        });

        mButtonB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkAnswer("b");
            }
        });

        mButtonC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkAnswer("c");
            }
        });

        mButtonD.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkAnswer("d");
            }
        });

        mButtonE.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkAnswer("e");
            }
        });

        mButtonF.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkAnswer("f");
            }
        });

        mButtonG.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkAnswer("g");
            }
        });

        mButtonH.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showHint();
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Score, current image path and its answer are saved so the same question comes back after
        // rotation.
        outState.putInt(TOTAL_SCORE, totalScore);
        outState.putString(BITMAP_QUESTION, pathNextImage);
        outState.putString(CORRECT_ANSWER, rightAnswer);
        outState.putDouble(AVERAGE_TIME, aveTime);

        // endTime is the chronometer base minus the clock at finish, a negative count of
        // milliseconds (e.g. -45300 for 45.3 s). Adding it to the current clock gives a base that
        // shows that same time.
        if (totalScore >= QUESTIONS_PER_QUIZ) // quiz finished
        {
            // put the timer back so that when restarting, the time appears correctly
            outState.putLong(CHRONOMETER_TIME, SystemClock.elapsedRealtime() + endTime);

            // set the end time
            outState.putLong(END_TIME, endTime);
        }
        else if (totalScore < QUESTIONS_PER_QUIZ)
        {
            // record pause time to ensure restart time is correct
            pauseTime = mChronometerTimer.getBase() - SystemClock.elapsedRealtime();

            // to ensure chronometer has correct time on re-start
            outState.putLong(CHRONOMETER_TIME, SystemClock.elapsedRealtime() + pauseTime);

            // set the end time (which is now)
            outState.putLong(END_TIME, SystemClock.elapsedRealtime());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        CollapsingToolbarLayout appBarLayout = getActivity().findViewById(R.id.toolbar_layout);

        if (appBarLayout != null)
        {
            appBarLayout.setTitle(quizSelection);
            appBarLayout.setExpandedTitleColor(ContextCompat.getColor(getContext(), R.color.transparent));
        }

        // if bundle not null, i.e. the screen has been turned sideways while a quiz is in progress...
        if (savedInstanceState != null)
        {

            // Timing values are negative millisecond offsets, as written in onSaveInstanceState.
            endTime = savedInstanceState.getLong(END_TIME); // retrieve the end time
            totalScore = savedInstanceState.getInt(TOTAL_SCORE); // retrieve the total score
            aveTime = savedInstanceState.getDouble(AVERAGE_TIME);

            if (totalScore >= QUESTIONS_PER_QUIZ) // to avoid "Question 11 of 10" situation
            {
                mQuestionNumber.setText(getResources().getString(R.string.question_number_label,
                        QUESTIONS_PER_QUIZ, QUESTIONS_PER_QUIZ));
                mChronometerTimer.stop(); // chronometer value stops where it's restored
                // Setting the base while stopped freezes the display at the finish time.
                mChronometerTimer.setBase(savedInstanceState.getLong(CHRONOMETER_TIME));
            }
            else if (totalScore < QUESTIONS_PER_QUIZ)
            {
                mQuestionNumber.setText(getResources().getString(R.string.question_number_label,
                        totalScore + 1, QUESTIONS_PER_QUIZ));
                mChronometerTimer.stop(); // reset chronometer to start in the all-stop state
                mChronometerTimer.setBase(savedInstanceState.getLong(CHRONOMETER_TIME));
                // Restarted from the saved base, so time spent during the rotation counts toward
                // the quiz.
                mChronometerTimer.start();
            }

            mTextViewScore.setText(String.format("%.1f", aveTime));

            pathNextImage = savedInstanceState.getString(BITMAP_QUESTION);
            // NO_CACHE makes Picasso read the asset again instead of keeping the bitmap in memory.
            Picasso.with(getContext()).load("file:///android_asset/" + pathNextImage).
                    memoryPolicy(MemoryPolicy.NO_CACHE).into(mImageViewQuizQuestion);

            // checkAnswer and showHint rely on rightAnswer matching the restored image.
            rightAnswer = savedInstanceState.getString(CORRECT_ANSWER);
        }
        else
        {
            // restartQuiz already calls startQuiz. The call in onStart then keeps this image,
            // because pathNextImage is set by then.
            restartQuiz();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // This runs after onActivityCreated, so a new image pool is drawn on every start. Since
        // pathNextImage is already set, loadNextImage keeps the question on screen instead of
        // advancing.
        startQuiz();
        // onStop stopped the clock; an unfinished quiz's clock runs on when the user comes back.
        if (totalScore < QUESTIONS_PER_QUIZ)
        {
            mChronometerTimer.start();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mChronometerTimer.stop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A next image still pending from checkAnswer must not load into a fragment that is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private void checkAnswer(String answer)
    {
        // prevent successive clicking while new image is being loaded
        mButtonA.setClickable(false);
        mButtonB.setClickable(false);
        mButtonC.setClickable(false);
        mButtonD.setClickable(false);
        mButtonE.setClickable(false);
        mButtonF.setClickable(false);
        mButtonG.setClickable(false);


        // A null rightAnswer never matches, so every press then counts as wrong.
        if (answer.equals(rightAnswer))
        {
            // base minus now is the elapsed time in negative milliseconds. Integer division drops
            // the fraction before the sign flips, e.g. -12500 ms gives 12 s.
            long elapsedTime = (mChronometerTimer.getBase() - SystemClock.elapsedRealtime()) / 1000 * -1;
            totalScore++;
            // Time spent on wrong tries is included. For example, 12 s after 4 correct answers
            // gives 3.0.
            aveTime = (double) elapsedTime / totalScore;
            mTextViewScore.setText(String.format("%.1f", aveTime));

            // Equality, not >=, so this runs once, on the tenth correct answer. Later presses
            // cannot reach it because the buttons stay unclickable until restartQuiz reloads an
            // image.
            if (totalScore == QUESTIONS_PER_QUIZ)
            {
                mChronometerTimer.stop();
                // Read after stop, so the value is fixed; it is negative, and the dialog flips its
                // sign.
                endTime = mChronometerTimer.getBase() - SystemClock.elapsedRealtime();

                QuizEndDialogFragment endDialogFragment = new QuizEndDialogFragment();
                // Not cancelable, so the user must choose restart or end.
                endDialogFragment.setCancelable(false);

                Bundle bundle = new Bundle();
                bundle.putLong("TIME_TAKEN", endTime);
                endDialogFragment.setArguments(bundle);

                endDialogFragment.show(getActivity().getSupportFragmentManager(), ALERT_DIALOG_FRAGMENT);
            } else
            {
                // The buttons stay disabled through the 100 ms delay until loadNextImage enables
                // them again.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Set path to null. Signals to loadNextImage() that
                        // a new image and path should be retrieved.
                        pathNextImage = null;
                        loadNextImage();
                    }
                }, 100);
            }
        }
        else
        {
            // Rocks the image between -5 and 5 degrees about its centre. One 80 ms swing plus 5
            // reversed repeats gives about 480 ms.
            RotateAnimation rotate = new RotateAnimation(-5, 5, RotateAnimation.RELATIVE_TO_SELF,
                    0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatCount(5);
            rotate.setDuration(80);
            rotate.setRepeatMode(Animation.REVERSE);

            // shake the image left-right (to indicate incorrect answer)
            mImageViewQuizQuestion.startAnimation(rotate);

            // re-allow clicking since loading new bitmap isn't necessary
            mButtonA.setClickable(true);
            mButtonB.setClickable(true);
            mButtonC.setClickable(true);
            mButtonD.setClickable(true);
            mButtonE.setClickable(true);
            mButtonF.setClickable(true);
            mButtonG.setClickable(true);
        }
    }

    public void restartQuiz()
    {
        totalScore = 0;
        aveTime = 0.0;
        pathNextImage = null; // the new quiz begins with the first image of its new set
        mTextViewScore.setText(String.valueOf(totalScore));
        startQuiz();
        // The base is set after startQuiz, so the clock counts from when the first image is
        // requested.
        mChronometerTimer.setBase(SystemClock.elapsedRealtime());
        mChronometerTimer.start();
    }

    // sets up quiz: loads names of image files, picks this quiz's images
    // and displays the current quiz image.
    public void startQuiz()
    {
        // quizSelection must be one of the two OptionFragment titles. Otherwise the list stays
        // empty and random.nextInt(0) below throws IllegalArgumentException.
        quizImageNameList.clear();

        if (quizSelection.equals("Treble Clef Quiz")) // grab G clef image files
        {
            quizType = "gclef"; // use to load appropriate file path
            quizImageNameList = getImageFiles(quizType);
        }
        else if (quizSelection.equals("Bass Clef Quiz")) // grab F clef image files
        {
            quizType = "fclef"; // use to load appropriate file path
            quizImageNameList = getImageFiles(quizType);
        }

        // Rebuilt on each call, so a fresh set of questions is drawn every time the quiz starts.
        quizImages.clear();

        int imageCount = quizImageNameList.size();


        // Needs more than QUESTIONS_PER_QUIZ distinct images, or the loop never ends.
        for (int i = 1; i <= QUESTIONS_PER_QUIZ; )
        {
            // choose quiz image name from image names list at random.
            int position = random.nextInt(imageCount); // pick random image name from image name list

            // Retrieve this quiz image. If file not already chosen for this quiz, nor the image
            // on screen, add to list of quiz images and increment loop counter.
            // If already present, loop again (don't increment counter)
            String quizImage = quizImageNameList.get(position);
            if (!quizImages.contains(quizImage)
                    && !(quizType + "/" + quizImage + ".png").equals(pathNextImage))
            {
                quizImages.add(quizImage);
                i++;
            }
        }

        // pathNextImage decides whether this shows a new question or keeps the current one.
        loadNextImage();
    }


    // Retrieves list of file names from assets folder.
    // Also removes the .png extension from the file name.
    private List<String> getImageFiles(String type) // type == gclef or fclef
    {
        AssetManager assets = getActivity().getAssets();

        List<String> imageFileNames = new ArrayList<>();
        String imageName;

        try
        {
            String[] fileNames = assets.list(type);

            for (String filename : fileNames)
            {
                // Stripping .png lets names be compared and their last character read as the
                // answer letter.
                imageName = filename.replace(".png", "");
                imageFileNames.add(imageName); // add to list
            }
        }
        catch (IOException e)
        {
            // An empty or partial list then reaches startQuiz, where an empty list makes
            // random.nextInt(0) throw.
            Log.e(LOG_TAG, "Error loading question image file names", e);
        }

        return imageFileNames;
    }


    private void loadNextImage()
    {
        if (totalScore >= QUESTIONS_PER_QUIZ)
        {
            mQuestionNumber.setText(getResources().getString(R.string.question_number_label,
                    QUESTIONS_PER_QUIZ, QUESTIONS_PER_QUIZ));
        } else // otherwise, question number is totalScore, plus one (the question about to be asked), plus
        // max number of questions (10)
        {
            mQuestionNumber.setText(getResources().getString(R.string.question_number_label,
                    totalScore + 1, QUESTIONS_PER_QUIZ));
        }

        String nextImage;

        if (pathNextImage == null) // i.e. the first question, or after a correct answer
        {
            // pull the next image name from the list and store it in nextImage
            nextImage = quizImages.remove(0);

            // the last letter of the image name is the correct answer
            rightAnswer = nextImage.substring(nextImage.length() - 1); // get last letter

            // remove(0) uses each drawn image once. With 10 drawn, the list is not empty before
            // the tenth correct answer, which loads no further image.
            pathNextImage = quizType + "/" + nextImage + ".png"; // set path for Picasso
        }
        else // the current image is kept (e.g. after the screen was rotated)
        {
            nextImage = pathNextImage.substring(6, 14); // skip the "gclef/" or "fclef/" prefix
        }

        // replace image on screen with new one. Picasso's memoryPolicy setting should prevent
        // the old image from hanging around.
        Picasso.with(getContext()).load("file:///android_asset/" + pathNextImage).
                memoryPolicy(MemoryPolicy.NO_CACHE).into(mImageViewQuizQuestion);

        // randomize image name list
        Collections.shuffle(quizImageNameList);

        // get index of current image
        int index = quizImageNameList.indexOf(nextImage);

        // move current image to end of list
        quizImageNameList.add(quizImageNameList.remove(index));

        // Re-enabled here, matching the disabling in checkAnswer.
        mButtonA.setClickable(true);
        mButtonB.setClickable(true);
        mButtonC.setClickable(true);
        mButtonD.setClickable(true);
        mButtonE.setClickable(true);
        mButtonF.setClickable(true);
        mButtonG.setClickable(true);
    }


    // shows the correct letter as a hint
    private void showHint()
    {
        // rightAnswer is set by loadNextImage or by restored state before this can be pressed.
        Toast.makeText(getContext(), "Hint: " + rightAnswer.toUpperCase(), Toast.LENGTH_SHORT).show();

    }
}
