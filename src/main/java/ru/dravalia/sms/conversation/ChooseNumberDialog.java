/*
 * Shows a dialog that lists a conversation's numbers and reports the chosen one back to the
 * hosting activity. The fragment reads the conversation key and mode from its arguments on attach,
 * then builds a NumberChooser over an inflated layout. It subscribes to the store's task source,
 * so the list is rebuilt from the store whenever an event arrives. A confirmed pick becomes a
 * ChooseNumberResult, which is delivered to the activity as a DialogHost, and then the dialog
 * dismisses itself. The selected row index survives recreation through the saved state bundle.
 */
package ru.dravalia.sms.conversation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.data.SmsStore;
import ru.dravalia.sms.data.model.Conversation;

import su.j2e.af.func.Result;
import su.j2e.af.component.dialog.DialogContracts;
import su.j2e.af.utils.BundleUtils;
import su.j2e.af.utils.FragmentUtils;

public class ChooseNumberDialog extends AppCompatDialogFragment {

  private static final String PREFIX = "ru.dravalia.sms.b.b.c";
  private static final String ARG_KEY = PREFIX + ".ARG_KEY";
  private static final String ARG_MODE = PREFIX + ".ARG_MODE";

  private static final String STATE_SELECTED_POS = PREFIX + ".STATE_SELECTED_POS";

  private SmsStore store;

  private String key;
  private int mode;
  private NumberChooser chooser;
  private Result eventResult;

  /**
   * key names the conversation to load from the store. mode sets the chooser's title and button
   * text, and it travels back in the result. ConversationFragment acts on modes 0, 1 and 2.
   */
  static ChooseNumberDialog newInstance(String key, int mode) {
    return FragmentUtils.withArguments(new ChooseNumberDialog(),
        BundleUtils.builder().putString(ARG_KEY, key).putInt(ARG_MODE, mode).build());
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    store = App.getInstance().getRepository();

    key = getArguments().getString(ARG_KEY);
    mode = getArguments().getInt(ARG_MODE);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.d_num, null, false);

    // The chooser has to exist before restoreSelection or any store event runs, because both of
    // them call into it.
    chooser = new NumberChooser(view, mode, this::notifyResult);

    // The subscription is kept in eventResult so it can be cancelled when either the dialog or its
    // view goes away.
    eventResult = store.getTaskSource().subscribe(this::onStoreEvent);

    restoreSelection(savedInstanceState);

    return new AlertDialog.Builder(getContext())
        .setView(view)
        .create();
  }

  /**
   * The hosting activity must implement DialogContracts.DialogHost, or this cast throws.
   */
  private void notifyResult(String text, boolean replaceInput) {
    ((DialogContracts.DialogHost) getActivity()).onDialogEvent(new ChooseNumberResult(mode, text, replaceInput));

    dismiss();
  }

  /**
   * The event's details are ignored. The list is rebuilt from the current conversation, and the
   * selection goes back to the primary number, as on a fresh start.
   */
  private void onStoreEvent(int event, Object[] args) {
    restoreSelection(null);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Cancelled both here and in onDestroyView(), because either may run first.
    eventResult.cancel();

    super.onDismiss(dialog);
  }

  @Override
  public void onDestroyView() {
    eventResult.cancel();

    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Stores the adapter's selected position, which is -1 when nothing is selected.
    outState.putInt(STATE_SELECTED_POS, chooser.selectedIndex());
  }

  /**
   * With a saved bundle, the selection comes from the saved position. Otherwise it is the index of
   * primaryAddress in numbers, and indexOf gives -1 when that address is null or absent. The
   * recent mark goes to the index of lastAddress. If the store no longer has the conversation, the
   * list is left as it is.
   */
  private void restoreSelection(Bundle savedInstanceState) {
    final Conversation numberItem = store.getConversation(key);
    if (numberItem != null) {
      int selectedIndex = savedInstanceState != null
          ? savedInstanceState.getInt(STATE_SELECTED_POS, -1)
          : numberItem.numbers.indexOf(numberItem.primaryAddress);
      chooser.setNumbers(numberItem.addresses, selectedIndex,
          numberItem.numbers.indexOf(numberItem.lastAddress));
    }
  }

  /**
   * Carries the dialog mode, the chosen number and the state of the remember checkbox. The number
   * is null when the ask-each-time row was chosen.
   */
  public static class ChooseNumberResult extends DialogContracts.DialogArgs {

    public final int mode;
    public final String text;
    public final boolean replaceInput;

    public ChooseNumberResult(int mode, String text, boolean replaceInput) {
      super(null, null);
      this.mode = mode;
      this.text = text;
      this.replaceInput = replaceInput;
    }
  }

}
