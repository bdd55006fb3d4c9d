/*
 * Checks the native dialogs the engine drives, namely message boxes, progress dialogs and
 * text-input dialogs, and the managers behind them. Most calls into the application are made from
 * a separate thread, as the engine makes them, and the test waits for their results. Buttons are
 * then pressed or dialogs cancelled, and the callback the engine receives is awaited from the
 * launcher. Dialogs are found by position in the shadow's list of shown dialogs, so the tests
 * depend on the order in which they show them. One test moves the open dialogs to another
 * activity, and teardown switches back before destroying.
 */
package com.elredor.core.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import com.elredor.engine.Engine;
import com.elredor.engine.Launcher;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
  private ActivityController<NativeApplicationActivity> controller;

  @Before
  public void start() throws InterruptedException {
    Engine.clear();
    controller = Launcher.start();
  }

  @After
  public void finish() {
    NativeApplication.getInstance().setActivity(controller.get()); // back from setActivityMoves...
    controller.pause().stop().destroy();
  }

  /** Calls as the engine does, from its own thread, then lets the UI thread run. */
  private static <T> T engine(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    new Thread(task, "engine").start();
    // get blocks until the call returns and rethrows anything it threw inside an
    // ExecutionException, so a failure on the engine thread fails the test.
    T result = task.get();
    Launcher.run(20);
    return result;
  }

  private static Context activityOf(Dialog dialog) {
    // A dialog's context wraps the activity it was built on; unwrapping it shows which activity
    // owns the dialog.
    return ((ContextWrapper) dialog.getContext()).getBaseContext();
  }

  private static Dialog shown(int index) {
    // The index follows show order across the whole test, including dialogs shown before an
    // activity switch.
    return ShadowDialog.getShownDialogs().get(index);
  }

  @Test
  public void messageBoxReportsThePressedButton() throws Exception {
    // The cancel label and the other labels are passed separately; the cancel reports 0 and the
    // others are numbered from 1 in the order given.
    engine(() -> { NativeApplication.createMessageBoxAndShow(11, "Save", "Keep the changes?", "Cancel",
        new String[] {"Yes", "No", "Later"}); return null; });
    AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Save", shadowOf(box).getTitle().toString());
    assertEquals("Keep the changes?", shadowOf(box).getMessage().toString());
    ViewGroup buttons = (ViewGroup) shadowOf(box).getView();
    // Three other buttons are laid out as three views in the dialog's custom view, in the order
    // given.
    assertEquals(3, buttons.getChildCount());
    assertEquals("No", ((Button) buttons.getChildAt(1)).getText().toString());
    buttons.getChildAt(1).performClick();
    // Pressing No, the second other button, reports button 2 with the box's id 11 and closes the
    // box.
    assertEquals("NativeAlertDialogManager.nativeOnButtonPressed(11, 2)", Launcher.await("NativeAlertDialogManager", 2000));
    assertFalse(box.isShowing());

    engine(() -> { NativeApplication.createMessageBoxAndShow(12, "Quit", "Sure?", "Stay", new String[] {"Leave"}); return null; });
    // With a single other button, the cancel is the dialog's negative button and reports 0.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertEquals("NativeAlertDialogManager.nativeOnButtonPressed(12, 0)", Launcher.await("NativeAlertDialogManager.nativeOnButtonPressed(12", 2000));
  }

  @Test
  public void messageBoxWithoutOtherButtonsReportsItsCancelAsTheCancelButton() throws Exception {
    // With no other buttons (null), cancelling the dialog itself still reports the cancel button,
    // 0.
    engine(() -> { NativeApplication.createMessageBoxAndShow(13, "Note", "Saved.", "Close", null); return null; });
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    assertEquals("NativeAlertDialogManager.nativeOnButtonPressed(13, 0)", Launcher.await("NativeAlertDialogManager", 2000));
  }

  @Test
  public void progressDialogsKeepTheirStateAndReportACancel() throws Exception {
    // Two new dialogs get distinct ids, which every later call uses.
    int[] ids = engine(() -> new int[] {NativeApplication.newProgressDialog(), NativeApplication.newProgressDialog()});
    engine(() -> {
      NativeApplication.setProgressDialogMax(ids[0], 200);
      NativeApplication.setProgressDialogProgress(ids[0], 50);
      // The increment is added to the current progress: 50 plus 25 gives the 75 checked below,
      // within the max of 200.
      NativeApplication.setProgressDialogIncrement(ids[0], 25);
      NativeApplication.setProgressDialogMessage(ids[0], "Loading");
      NativeApplication.showProgressDialog(ids[0]);
      NativeApplication.setProgressDialogMessage(ids[1], "Saving");
      NativeApplication.setProgressDialogIndeterminate(ids[1], true);
      // The last argument is the id reported back when this dialog is cancelled.
      NativeApplication.setProgressDialogCancelable(ids[1], true, 22);
      NativeApplication.showProgressDialog(ids[1]);
      // A call with an unknown id is ignored rather than throwing.
      NativeApplication.setProgressDialogProgress(99, 10);
      return null;
    });
    ProgressDialog loading = (ProgressDialog) shown(0);
    ProgressDialog saving = (ProgressDialog) shown(1);
    assertEquals(200, loading.getMax());
    assertEquals(75, loading.getProgress());
    assertEquals("Loading", shadowOf(loading).getMessage().toString());
    // By default a progress dialog is determinate and cannot be cancelled.
    assertFalse(loading.isIndeterminate() || shadowOf(loading).isCancelable());
    assertEquals("Saving", shadowOf(saving).getMessage().toString());
    assertTrue(saving.isIndeterminate());

    saving.cancel();
    // Cancelling reports the id given with cancelable, 22, not the dialog's own id.
    assertEquals("NativeProgressDialogManager.nativeOnCancelled(22)", Launcher.await("NativeProgressDialogManager", 2000));
    engine(() -> { NativeApplication.hideProgressDialog(ids[0]); return null; });
    assertFalse(loading.isShowing());
    // After release the id shows nothing more: the dialog has been dismissed and stays hidden.
    engine(() -> { NativeApplication.releaseProgressDialog(ids[0]); NativeApplication.showProgressDialog(ids[0]); return null; });
    assertTrue(shadowOf(loading).hasBeenDismissed());
    assertFalse(loading.isShowing());
  }

  @Test
  public void textDialogSendsTheTypedTextOrACancel() throws Exception {
    // The first argument is the id reported in the callbacks, and the sixth is the field's
    // starting text.
    int[] ids = engine(() -> new int[] {
        NativeApplication.newTextDialog(31, "Name", "Your name?", "OK", "Cancel", "Ann", InputType.TYPE_CLASS_TEXT, 0, false),
        NativeApplication.newTextDialog(32, "Town", "Where?", "Go", "Back", "", InputType.TYPE_CLASS_TEXT, 0, false)});
    // Hiding an id that was never created does nothing.
    engine(() -> { NativeApplication.hideTextDialog(99); NativeApplication.showTextDialog(ids[0]); return null; });
    AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Name", shadowOf(name).getTitle().toString());
    assertEquals("Your name?", shadowOf(name).getMessage().toString());
    EditText field = (EditText) shadowOf(name).getView();
    assertEquals("Ann", field.getText().toString());
    field.setText("Ann Lee");
    // The positive button sends whatever the field holds when pressed, not the starting text.
    name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("NativeTextDialogManager.nativeOnInputReceived(31, Ann Lee)", Launcher.await("NativeTextDialogManager", 2000));

    engine(() -> { NativeApplication.showTextDialog(ids[1]); return null; });
    AlertDialog town = ShadowAlertDialog.getLatestAlertDialog();
    // The second label goes on the negative button, which reports a cancel with the dialog's id.
    assertEquals("Back", town.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    town.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertEquals("NativeTextDialogManager.nativeOnInputCancelled(32)", Launcher.await("NativeTextDialogManager.nativeOnInputCancelled", 2000));
  }

  @Test
  public void textFieldValidatesHidesAndTakesImeOptions() throws Exception {
    // A number input type, the Go IME action and the final flag set to true.
    int id = engine(() -> NativeApplication.newTextDialog(41, "PIN", "Digits", "OK", "Cancel", "12",
        InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_GO, true));
    engine(() -> { NativeApplication.showTextDialog(id); return null; });
    EditText field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    field.requestFocus();
    // The number input type rejects the letter key, so only the digit is appended to "12".
    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
    assertEquals("123", field.getText().toString());
    // The final flag hides the typed text with a password transformation.
    assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
    assertEquals(EditorInfo.IME_ACTION_GO, field.getImeOptions());
  }

  @Test
  public void setActivityMovesTheDialogsAndLaterMessageBoxes() throws Exception {
    int progress = engine(() -> NativeApplication.newProgressDialog());
    int text = engine(() -> NativeApplication.newTextDialog(51, "Name", "Your name?", "OK", "Cancel", "Bo",
        InputType.TYPE_CLASS_TEXT, 0, false));
    engine(() -> {
      NativeApplication.setProgressDialogMax(progress, 10);
      NativeApplication.setProgressDialogProgress(progress, 4);
      NativeApplication.showProgressDialog(progress);
      NativeApplication.showTextDialog(text);
      return null;
    });
    Activity other = Robolectric.buildActivity(Activity.class).setup().get();
    // Switching activities shows fresh copies of the open dialogs on the new activity; the shown
    // list then holds the two originals at 0 and 1 and the copies at 2 and 3.
    NativeApplication.getInstance().setActivity(other);
    Launcher.run(20);
    List<Dialog> dialogs = ShadowDialog.getShownDialogs();
    ProgressDialog moved = (ProgressDialog) dialogs.get(2);
    assertTrue(moved.isShowing() && !dialogs.get(0).isShowing());
    // The copy keeps the progress of 4 set before the move.
    assertEquals(4, moved.getProgress());
    assertEquals(other, activityOf(moved));
    AlertDialog movedText = (AlertDialog) dialogs.get(3);
    assertEquals(other, activityOf(movedText));
    // The text dialog's copy keeps the field's text.
    assertEquals("Bo", ((EditText) shadowOf(movedText).getView()).getText().toString());
    // A message box created after the move is also built on the new activity.
    engine(() -> { NativeApplication.createMessageBoxAndShow(52, "Note", "Moved.", "Close", null); return null; });
    assertEquals(other, activityOf(ShadowAlertDialog.getLatestAlertDialog()));
  }

  @Test
  public void managersWorkOnlyBetweenInitAndEnd() {
    NativeAlertDialogManager alerts = new NativeAlertDialogManager();
    NativeProgressDialogManager progress = new NativeProgressDialogManager();
    NativeTextDialogManager texts = new NativeTextDialogManager();
    // Before init, each manager refuses work with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> alerts.createAlertDialogAndShow(1, "a", "b", "c", null));
    assertThrows(IllegalStateException.class, () -> progress.show(1));
    assertThrows(IllegalStateException.class, () -> texts.setActivity(controller.get()));
    // A null activity is rejected at init.
    assertThrows(NullPointerException.class, () -> texts.init(null));
    progress.init(controller.get());
    // A second init without an end is refused, and so is a second end.
    assertThrows(IllegalStateException.class, () -> progress.init(controller.get()));
    progress.end();
    assertThrows(IllegalStateException.class, () -> progress.end());
  }
}
