/*
 * Fills the number dialog with a title, a remember checkbox, a confirm button and a list of
 * numbers in which one row can be selected. Mode 0 picks the primary number: it hides the checkbox
 * and adds a last row for asking each time. Modes 1 and 2 pick a number to call or send to, and
 * the button stays disabled until a row is chosen. Tapping a row only moves the selection. The
 * listener receives the number and the checkbox state only when the button is pressed.
 */
package ru.dravalia.sms.conversation;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.App;
import ru.dravalia.sms.util.StableIdMap;

import su.j2e.af.function.ContextMenuConsumer;
import su.j2e.af.utils.ViewUtils;
import su.j2e.af.ui.ViewHolders;

class NumberChooser {

  interface OnNumberChosenListener {

    void onNumberChosen(String text, boolean replaceInput);
  }

  private final int mode;
  private final OnNumberChosenListener listener;

  private final CheckBox remember;
  private final Button okButton;
  private final NumberAdapter adapter;

  NumberChooser(View view, int mode, OnNumberChosenListener listener) {
    this.mode = mode;
    this.listener = listener;

    remember = (CheckBox) view.findViewById(R.id.d_num_remember);
    ViewUtils.setVisible(remember, mode != 0);

    TextView title = (TextView) view.findViewById(R.id.d_num_title);
    title.setText(mode == 0
        ? R.string.primary_number : R.string.choose_number);

    okButton = (Button) view.findViewById(R.id.d_num_ok_btn);
    if (mode == 1) {
      okButton.setText(R.string.make_a_call);
    } else if (mode == 2) {
      okButton.setText(R.string.send);
    } else if (mode == 0) {
      okButton.setText(android.R.string.ok);
    }
    okButton.setOnClickListener(this::onOkClicked);

    adapter = new NumberAdapter(mode == 0,
        this::updateButtonState);

    RecyclerView list = (RecyclerView) view.findViewById(R.id.d_num_rv);
    list.setAdapter(adapter);
  }

  private void onOkClicked(View v) {
    notifyNumberChosen();
  }

  private void updateButtonState() {
    // In mode 0 the button is always enabled, because the ask-each-time row, whose number is null,
    // is a valid choice.
    okButton.setEnabled(mode == 0
        || adapter.selectedNumber() != null);
  }

  private void notifyNumberChosen() {
    listener.onNumberChosen(adapter.selectedNumber(), remember.isChecked());
  }

  /**
   * Each row holds the number at index 0 and its label at index 1. A selectedIndex of -1 means no
   * selection. primaryIndex picks the row that gets the recent mark.
   */
  void setNumbers(List<String[]> numbers, int selectedIndex, int primaryIndex) {
    adapter.update(numbers, selectedIndex, primaryIndex);
    updateButtonState();
  }

  int selectedIndex() {
    return adapter.selectedPosition();
  }

  private static class NumberViewHolder extends ViewHolders.BaseViewHolder {

    private final TextView text;
    private final TextView label;
    private final RadioButton selectedMark;
    private final View recentMark;

    NumberViewHolder(ViewGroup parent,
                     ContextMenuConsumer consumer) {
      super(parent, R.layout.i_num);

      text = (TextView) itemView.findViewById(R.id.i_num_text);
      label = (TextView) itemView.findViewById(R.id.i_num_label);
      selectedMark = (RadioButton) itemView.findViewById(R.id.i_num_selected_mark);
      recentMark = itemView.findViewById(R.id.i_num_recent);

      // Row clicks are forwarded through consumer, which the adapter binds to its onItemPicked.
      itemView.setOnClickListener(v -> onItemClick(consumer, v));
    }

    private void onItemClick(ContextMenuConsumer consumer, View v) {
      withPosition(consumer);
    }

    void bind(String[] item, boolean isSelected, boolean isRecent) {
      // A null item is the ask-each-time row: it shows fixed text and no label.
      text.setText(item != null ? App.getFormatter().formatSenderName(item[0])
          : getString(R.string.ask_number_each_time));
      if (item != null) {
        label.setText(item[1]);
        ViewUtils.setVisible(label, true);
      } else {
        ViewUtils.setVisible(label, false);
      }

      selectedMark.setChecked(isSelected);
      ViewUtils.setVisible(recentMark, isRecent);
    }
  }

  /**
   * When hasAskEachTimeRow is set, one extra last row stands for "ask each time" and has no backing
   * number.
   */
  private static class NumberAdapter extends RecyclerView.Adapter {

    /**
     * Row ids are looked up from the row's number string.
     */
    private final StableIdMap stableIds = new StableIdMap(5);
    private List<String[]> numbers = Collections.emptyList();
    private int selected = -1;
    private int primary = -1;
    private boolean hasAskEachTimeRow;
    private final Runnable onSelectionChanged;

    NumberAdapter(boolean hasAskEachTimeRow, Runnable selectionChangeListener) {
      setHasStableIds(true);
      this.hasAskEachTimeRow = hasAskEachTimeRow;
      this.onSelectionChanged = selectionChangeListener;
    }

    String selectedNumber() {
      return selected != -1 ? numberAt(selected) : null;
    }

    int selectedPosition() {
      return selected;
    }

    private String numberAt(int position) {
      String[] number = rawRow(position);
      return number != null ? number[0] : null;
    }

    void update(List<String[]> numbers, int selected, int primary) {
      this.numbers = numbers;
      // For example, in mode 0 with 3 numbers and selected -1, the selection becomes 3, the
      // ask-each-time row. In other modes -1 stays, and nothing is selected.
      this.selected = hasAskEachTimeRow && selected == -1 ? this.numbers.size() : selected;
      this.primary = primary;
      notifyDataSetChanged();
    }

    private String[] rawRow(int position) {
      // In mode 0 the last position has no list entry; all other positions read the list directly.
      return hasAskEachTimeRow && position == getItemCount() - 1 ? null : numbers.get(position);
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new NumberViewHolder(parent, this::onItemPicked);
    }

    private void onItemPicked(int position) {
      selected = position;
      onSelectionChanged.run();
      // The whole list is rebound so the previously checked radio button clears.
      notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((NumberViewHolder) holder).bind(rawRow(position), position == selected,
          position == primary);
    }

    @Override
    public int getItemCount() {
      return numbers.size() + (hasAskEachTimeRow ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
      // For the ask-each-time row, numberAt gives null, which is passed on as the key.
      return stableIds.getId(numberAt(position));
    }
  }

}
