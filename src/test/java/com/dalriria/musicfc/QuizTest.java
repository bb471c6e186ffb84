/*
 * Drives the app under Robolectric from the clef buttons on the list screen through whole quizzes.
 * It starts the list, clicks a clef, builds the detail activity from the intent the list launched,
 * then answers by reading the hint toast and pressing the matching letter. Clock time moves only
 * when idle advances the main looper, so every wait, chronometer tick and delayed change of
 * question is forced through idle. Helpers read the current image from a private fragment field
 * and the finish time from the end dialog's text. Recreation and lifecycle calls act on the detail
 * controller that openQuiz stores.
 */
package com.dalriria.musicfc;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuizTest
{
    /**
     * Ordered as the letters of "ABCDEFG", so press turns a letter into its button by index.
     */
    private static final int[] LETTER_BUTTONS = {R.id.buttonA, R.id.buttonB, R.id.buttonC,
            R.id.buttonD, R.id.buttonE, R.id.buttonF, R.id.buttonG};

    private QuizListActivity list;
    /**
     * Set only by openQuiz, so it stays null in the tests that remain on the list screen.
     */
    private ActivityController<QuizDetailActivity> detail;

    @Test
    public void appStartsWithToolbarAndBothClefButtons()
    {
        list = Robolectric.buildActivity(QuizListActivity.class).setup().get();

        assertEquals(list.getString(R.string.app_name), ((Toolbar) list.findViewById(R.id.toolbar)).getTitle());
        assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.option_fragment) instanceof OptionFragment);
        for (int button : new int[]{R.id.imageButtonTreble, R.id.imageButtonBass})
        {
            assertTrue(list.findViewById(button).isShown());
            assertNotNull(((ImageView) list.findViewById(button)).getDrawable());
        }
    }

    @Test
    public void trebleButtonStartsTrebleQuiz() throws InterruptedException
    {
        assertQuizStarts(R.id.imageButtonTreble, "Treble Clef Quiz", "gclef/");
    }

    @Test
    public void bassButtonStartsBassQuiz() throws InterruptedException
    {
        assertQuizStarts(R.id.imageButtonBass, "Bass Clef Quiz", "fclef/");
    }

    private void assertQuizStarts(int clefButton, String selection, String folder) throws InterruptedException
    {
        Activity quiz = openQuiz(clefButton);

        assertEquals(selection, quiz.getIntent().getStringExtra(QuizListActivity.QUIZ_SELECTION));
        // The analytics stub logs the event name, a space, then the params bundle, so the
        // selection must appear in the bundle's text.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.matches(
                OptionFragment.FIREBASE_START_QUIZ + " .*" + selection + ".*"));
        assertEquals(selection, ((CollapsingToolbarLayout) quiz.findViewById(R.id.toolbar_layout)).getTitle());
        assertEquals("Question 1 of 10", text(quiz, R.id.textViewQuestionNumber));
        assertTrue(shownImage(quiz).startsWith(folder));
        ImageView image = quiz.findViewById(R.id.imageview_quiz_question);
        // Sleep lets real time pass, which looper idling alone does not. Idle then advances the
        // clock. This gives at most 40 rounds, about 0.8 s real and 10 s looper time.
        for (int i = 0; i < 40 && image.getDrawable() == null; i++)
        {
            Thread.sleep(20);
            idle(250);
        }
        assertNotNull(image.getDrawable());
        String clock = text(quiz, R.id.chronometer2);
        idle(2000);
        // A changed reading after 2 s shows the chronometer is ticking, which needs the show call
        // made in openQuiz.
        assertNotEquals(clock, text(quiz, R.id.chronometer2));
    }

    @Test
    public void rightLetterAdvancesAndWrongLetterDoesNot()
    {
        Activity quiz = openQuiz(R.id.imageButtonTreble);
        String image = shownImage(quiz);
        String right = hint(quiz);
        // The answer is the letter just before a four-character extension: a path ending "c.png"
        // gives "c", upper-cased "C".
        assertEquals(image.substring(image.length() - 5, image.length() - 4).toUpperCase(), right);

        idle(3000);
        // Picks the next letter round the scale as a sure wrong answer: for G, index 6 + 1 = 7, 7
        // % 7 = 0, so A.
        press(quiz, "ABCDEFG".charAt(("ABCDEFG".indexOf(right) + 1) % 7) + "");
        assertNotNull(quiz.findViewById(R.id.imageview_quiz_question).getAnimation()); // the shake
        idle(100);
        assertEquals("Question 1 of 10", text(quiz, R.id.textViewQuestionNumber));
        assertEquals("0", text(quiz, R.id.textViewScore));
        assertEquals(image, shownImage(quiz));

        // The score changes at once, but the next question appears only after a short delay, hence
        // the idle before checking the number.
        press(quiz, right);
        assertEquals("3.0", text(quiz, R.id.textViewScore));
        idle(100);
        assertEquals("Question 2 of 10", text(quiz, R.id.textViewQuestionNumber));
        assertNotEquals(image, shownImage(quiz));
    }

    @Test
    public void tenthRightAnswerStopsClockAndShowsEndDialog()
    {
        Activity quiz = openQuiz(R.id.imageButtonBass);
        long base = ((Chronometer) quiz.findViewById(R.id.chronometer2)).getBase();
        idle(4000);
        // Each answer presses and then idles 100 ms, so the tenth press lands 4000 + 9 × 100 =
        // 4900 ms after base.
        answerAll(quiz);
        String clock = text(quiz, R.id.chronometer2);
        idle(5000);
        // The reading is frozen 5 s later, so finishing stopped the chronometer.
        assertEquals(clock, text(quiz, R.id.chronometer2));

        // The dialog cannot be dismissed without pressing one of its buttons.
        assertFalse(endDialog(quiz).isCancelable());
        // After the tenth press, 100 ms idle plus 5000 ms idle have passed, so subtracting 5100
        // gives 4.9 s as the expected finish time, within 0.1 s.
        assertEquals((SystemClock.elapsedRealtime() - 5100 - base) / 1000f, endSeconds(quiz), 0.1);
    }

    @Test
    public void restartBeginsANewQuizInPlace()
    {
        Activity quiz = openQuiz(R.id.imageButtonTreble);
        answerAll(quiz);
        // The clock runs on for 3 s first, so "00:00" afterwards proves a restart resets the
        // chronometer's base.
        idle(3000);
        pressEndDialog(quiz, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Question 1 of 10", text(quiz, R.id.textViewQuestionNumber));
        assertEquals("0", text(quiz, R.id.textViewScore));
        assertEquals("00:00", text(quiz, R.id.chronometer2));
        answer(quiz);
        assertEquals("Question 2 of 10", text(quiz, R.id.textViewQuestionNumber));
    }

    @Test
    public void endClosesTheQuizScreen()
    {
        Activity quiz = openQuiz(R.id.imageButtonTreble);
        answerAll(quiz);
        pressEndDialog(quiz, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void eachQuizAsksTenDifferentImagesAndRestartTakesANewFirst()
    {
        Activity quiz = openQuiz(R.id.imageButtonBass);
        String lastImage = null;
        // Counts rounds whose first image repeats the last image of the round before. Fewer than 4
        // of the 4 restarts may do so, which allows chance repeats but not a fixed one.
        int restartsOnLastImage = 0;
        for (int round = 0; round < 5; round++)
        {
            if (round > 0)
            {
                pressEndDialog(quiz, DialogInterface.BUTTON_POSITIVE);
                restartsOnLastImage += shownImage(quiz).equals(lastImage) ? 1 : 0;
            }
            detail.pause().stop().start().resume(); // each start draws the quiz's images again
            Set<String> asked = new HashSet<>();
            for (int i = 0; i < 10; i++)
            {
                // The assignment keeps the tenth image, which the next round compares against.
                asked.add(lastImage = shownImage(quiz));
                answer(quiz);
            }
            // Ten distinct paths mean no image was asked twice within a round.
            assertEquals(10, asked.size());
        }
        assertTrue(restartsOnLastImage < 4);
    }

    @Test
    public void rotationKeepsQuizStateAndFinishTime()
    {
        Activity quiz = openQuiz(R.id.imageButtonTreble);
        answer(quiz);
        // Answers question 2 without idling, so the move to question 3 is still pending when the
        // activity is rebuilt.
        press(quiz, hint(quiz));
        quiz = recreate(); // within the 100 ms before the next image loads
        // Reaching question 3 after this wait shows the pending advance survived recreation.
        idle(4000);
        String image = shownImage(quiz);
        String right = hint(quiz);
        String score = text(quiz, R.id.textViewScore);

        quiz = recreate();
        assertEquals("Question 3 of 10", text(quiz, R.id.textViewQuestionNumber));
        assertEquals(image, shownImage(quiz));
        assertEquals(right, hint(quiz));
        assertEquals(score, text(quiz, R.id.textViewScore));
        assertEquals("Treble Clef Quiz", ((CollapsingToolbarLayout) quiz.findViewById(R.id.toolbar_layout)).getTitle());

        // Two questions are already answered, so eight answers remain.
        for (int i = 2; i < 10; i++)
        {
            answer(quiz);
        }
        // Truncates the finish time to whole seconds: 12.7 s gives "00:12". This assumes the quiz
        // took under a minute.
        String clock = String.format("00:%02d", (int) endSeconds(quiz));
        idle(3000);
        quiz = recreate();
        idle(3000);
        assertEquals("Question 10 of 10", text(quiz, R.id.textViewQuestionNumber));
        // After finishing and a rebuild, the chronometer still shows the finish time rather than
        // running on.
        assertEquals(clock, text(quiz, R.id.chronometer2));
    }

    @Test
    public void clockRunsOnAfterLeavingAndComingBack()
    {
        Activity quiz = openQuiz(R.id.imageButtonTreble);
        idle(2000);
        // The activity is stopped for 5 s of looper time. Running on means the chronometer's base
        // was kept, not restarted, on return.
        detail.pause().stop();
        String clock = text(quiz, R.id.chronometer2);
        idle(5000);
        detail.start().resume();
        // The window must be reported visible again before the chronometer updates its text.
        show(quiz);
        idle(1000);
        assertNotEquals(clock, text(quiz, R.id.chronometer2));
    }

    @Test
    @Config(qualifiers = "w1000dp-land")
    public void twoPaneHostsOneQuizBesideTheList()
    {
        list = Robolectric.buildActivity(QuizListActivity.class).setup().get();
        for (int clef : new int[]{R.id.imageButtonTreble, R.id.imageButtonBass})
        {
            list.findViewById(clef).performClick();
            idle(0);
        }
        // Both clicks stay in this activity; the fragment found under FRAGMENT_TAG is the bass
        // quiz, and the single child shows that the second click replaced the first.
        assertNull(shadowOf(list).getNextStartedActivity());
        Fragment quizFragment = list.getSupportFragmentManager().findFragmentByTag(QuizListActivity.FRAGMENT_TAG);
        assertEquals("Bass Clef Quiz", quizFragment.getArguments().getString(QuizListActivity.QUIZ_SELECTION));
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.quiz_detail_container)).getChildCount());
        assertEquals("Question 1 of 10", text(list, R.id.textViewQuestionNumber));

        answerAll(list);
        QuizEndDialogFragment end = endDialog(list);
        pressEndDialog(list, DialogInterface.BUTTON_NEGATIVE);
        // On two panes, ending removes the quiz fragment and its dialog while the list screen
        // stays open.
        assertNull(list.getSupportFragmentManager().findFragmentByTag(QuizListActivity.FRAGMENT_TAG));
        assertFalse(end.isAdded());
        assertFalse(list.isFinishing());
    }

    private Activity openQuiz(int clefButton)
    {
        list = Robolectric.buildActivity(QuizListActivity.class).setup().get();
        list.findViewById(clefButton).performClick();
        // Building from the started intent carries the clef's QUIZ_SELECTION extra into the detail
        // screen.
        detail = Robolectric.buildActivity(QuizDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        show(detail.get());
        return detail.get();
    }

    private Activity recreate()
    {
        // Rebuilds through save and restore, giving new views, which must again be marked visible.
        detail.recreate();
        show(detail.get());
        return detail.get();
    }

    private static void show(Activity activity)
    {
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    private static void idle(long millis)
    {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String shownImage(Activity activity)
    {
        Fragment quiz = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.quiz_detail_container);
        // Reads the fragment's private field by name, so renaming that field breaks every test
        // using it.
        return ReflectionHelpers.getField(quiz, "pathNextImage");
    }

    /** Presses H and returns the letter that the hint toast names. */
    private static String hint(Activity activity)
    {
        activity.findViewById(R.id.buttonH).performClick();
        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast.matches("Hint: [A-G]"));
        // Skips the six characters of "Hint: ", leaving the single letter.
        return toast.substring(6);
    }

    private static void press(Activity activity, String letter)
    {
        // A letter outside A–G gives index -1 and an out-of-bounds exception.
        activity.findViewById(LETTER_BUTTONS["ABCDEFG".indexOf(letter)]).performClick();
    }

    private static void answer(Activity activity)
    {
        press(activity, hint(activity));
        // 100 ms is enough for the delayed move to the next question seen in
        // rightLetterAdvancesAndWrongLetterDoesNot.
        idle(100);
    }

    private static void answerAll(Activity activity)
    {
        for (int i = 0; i < 10; i++)
        {
            answer(activity);
        }
    }

    private static float endSeconds(Activity activity)
    {
        TextView message = endDialog(activity).getDialog().findViewById(android.R.id.message);
        // Keeps only digits and dots, so the message must hold exactly one number and no other
        // digit or dot: "Time 12.3 seconds" gives 12.3.
        return Float.parseFloat(message.getText().toString().replaceAll("[^0-9.]", ""));
    }

    private static void pressEndDialog(Activity activity, int which)
    {
        ((AlertDialog) endDialog(activity).getDialog()).getButton(which).performClick();
        // Runs the work the click posted, such as finishing the activity or restarting the quiz.
        idle(0);
    }

    private static QuizEndDialogFragment endDialog(Activity activity)
    {
        // Runs pending fragment transactions so that a just-shown dialog can be found under its
        // tag.
        idle(0);
        return (QuizEndDialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT");
    }
}
