/*
 * Drives the conversation compose area: the text input, send button, undo and delete buttons,
 * length info and SIM chooser row. The constructor finds the views under the given parent and
 * wires their clicks to the callbacks passed in. After that, the conversation fragment pushes
 * state in through the ConversationUi methods. buttonOrder, inputEnabled and hidden together
 * decide the undo and delete buttons in updateButtons. showSims stores the SIM list that
 * showSimMenu later reads, and setMultipleNumbers decides what the send button's long-press menu
 * offers.
 */
package ru.dravalia.sms.conversation;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.FloatingActionButton;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import ru.dravalia.sms.R;
import ru.dravalia.sms.data.model.Counter;

import su.j2e.af.function.BooleanConsumer;
import su.j2e.af.function.Consumer;
import su.j2e.af.utils.ContextUtils;
import su.j2e.af.utils.ViewUtils;
import su.j2e.af.widgets.FabAnimations.FabAnimator;

class ComposeBar implements ConversationFragment.ConversationUi {
	
	/**
	 * Both patterns are used with matches(), so the whole text must fit. Without DOTALL the dot
	 * does not match a line break, so text holding a newline never matches and gets no added
	 * space.
	 */
	private static final Pattern TRAILING_NON_SPACE = Pattern.compile(".*\\S");
	private static final Pattern LEADING_NON_SPACE = Pattern.compile("\\S.*");
	
	private final FloatingActionButton undoButton;
	private final FloatingActionButton deleteButton;
	private final TextView lengthInfo;
	private final EditText inputField;
	private final TextView simName;
	private final Consumer<Counter> simListener;
	
	private final View inputLayout;
	private final View buttonsLayout;
	private final View simLayout;
	private final View sendButton;
	private final Context context;
	
	private Counter selectedSim;
	private List<Counter> sims = Collections.emptyList();
	private boolean hidden = false;
	private boolean inputEnabled = true;
	/**
	 * With input enabled, a value outside 0 to 2 leaves both buttons as they were.
	 */
	private int buttonOrder = 0; // 0 - none, 1 - delete, 2 - undo
	private boolean chooseNumberVisible = false;
	
	/**
	 * The same action Runnable is run by both the undo and the delete button, so the caller
	 * decides what it does from its own state.
	 */
	public ComposeBar(View parent, Runnable action,	final BooleanConsumer sendListener, 
			final Consumer<String> shareListener, final Consumer<Counter> simListener) {
		
		context = parent.getContext();
		this.simListener = simListener;
		
		inputLayout = parent.findViewById(R.id.f_conv_input_layout);
		buttonsLayout = parent.findViewById(R.id.f_conv_buttons_layout);
		
		simLayout = parent.findViewById(R.id.f_conv_sim_layout);
		simLayout.setOnClickListener(v -> onSimLayoutClick(v));
		
		sendButton = parent.findViewById(R.id.f_conv_send);
		// Send stays disabled until showStatus enables it.
		sendButton.setEnabled(false);
		
		undoButton = (FloatingActionButton)parent.findViewById(R.id.f_conv_undo_btn);
		undoButton.setOnClickListener(v -> onUndoClick(action, v));
		deleteButton = (FloatingActionButton)parent.findViewById(R.id.f_conv_delete_btn);
		deleteButton.setOnClickListener(v -> onDeleteClick(action, v));
		
		lengthInfo = (TextView)parent.findViewById(R.id.f_conv_length_info);
		inputField = (EditText)parent.findViewById(R.id.f_conv_text_input);
		simName = (TextView)parent.findViewById(R.id.f_conv_sim_name);
		
		sendButton.setOnClickListener(v -> onSendClick(sendListener, v));
		sendButton.setOnLongClickListener(v -> onSendLongClick(sendListener, shareListener, v));
	}
	
	private void onSimLayoutClick(View v) {
		showSimMenu();
	}
	
	private static void onUndoClick(Runnable action, View v) {
		action.run();
	}
	
	private static void onDeleteClick(Runnable action, View v) {
		action.run();
	}
	
	private static void onSendClick(BooleanConsumer sendListener, View v) {
		sendListener.accept(false);
	}
	
	/**
	 * Returning true consumes the long press, so no plain click and no false send follows it.
	 */
	private boolean onSendLongClick(BooleanConsumer sendListener, Consumer<String> shareListener, View v) {
		PopupMenu popup = new PopupMenu(context, sendButton);
		
		// The "choose number" entry appears only after setMultipleNumbers(true). It sends with
		// true, while a plain click sends with false.
		if (chooseNumberVisible) {
			popup.getMenu().add(R.string.choose_number)
					.setOnMenuItemClickListener(x -> onChooseNumberSelected(sendListener, x));
		}
		
		popup.getMenu().add(R.string.share)
				.setOnMenuItemClickListener(x -> onShareSelected(shareListener, x));
		
		popup.show();
		return true;
	}
	
	private static boolean onChooseNumberSelected(BooleanConsumer sendListener, MenuItem item) {
		sendListener.accept(true);
		return true;
	}
	
	private boolean onShareSelected(Consumer<String> shareListener, MenuItem item) {
		shareListener.accept(inputField.getText().toString());
		return true;
	}
	
	@Override
	public void setMultipleNumbers(boolean show) {
		chooseNumberVisible = show;
	}
	
	/**
	 * Does nothing until showSims has given a non-null selection. The current SIM is drawn bold in
	 * the theme's primary colour and gets no click listener, so picking it again does nothing.
	 */
	private void showSimMenu(){
		if (selectedSim == null) {
			return;
		}
		
		PopupMenu popup = new PopupMenu(context, simLayout);
		for (final Counter sim : sims) {
			// SIMs are matched by index, not by object identity, so a fresh Counter for the same
			// slot still counts as selected.
			if (sim.index==selectedSim.index) {
				SpannableString text = new SpannableString(sim.displayText);
				text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
				int color = ContextUtils.getThemeValue(context, R.attr.colorPrimary);
				text.setSpan(new ForegroundColorSpan(color), 0, text.length(), 0);
				popup.getMenu().add(text);
			} else {
				popup.getMenu().add(sim.displayText)
						.setOnMenuItemClickListener(
								x -> onSimMenuItemSelected(sim, x));
			}
		}
		popup.show();
	}
	
	/**
	 * Only reports the choice; selectedSim and the label change only when the caller answers with
	 * showSims.
	 */
	private boolean onSimMenuItemSelected(Counter sim, MenuItem item) {
		simListener.accept(sim);
		return true;
	}
	
	@Override
	public void showSims(Counter selectedSim, List<Counter> sims) {
		this.sims = sims;
		this.selectedSim = selectedSim;
		ViewUtils.setVisible(simLayout, this.selectedSim!=null);
		if (this.selectedSim!=null) {
			simName.setText(this.selectedSim.numberLabel);
		}
	}
	
	@Override
	public void setHint(CharSequence hint) {
		inputField.setHint(hint);
	}
	
	@Override
	public void hideInput() {
		// Once hidden is set, nothing in this class clears it.
		hidden = true;
		ViewUtils.setVisibilityAll(View.GONE, inputLayout, buttonsLayout);
	}
	
	@Override
	public void setNormalMode(boolean enabled) {
		inputEnabled = enabled;
		// hidden is never reset here, so after hideInput the enabled state is stored but not
		// applied to the views.
		if (!hidden) {
			updateButtons();
			inputLayout.setEnabled(inputEnabled);
			inputLayout.setAlpha(inputEnabled ? 1.0f : 0.5f);
		}
	}
	
	@Override
	public void showKeyboard() {
		ViewUtils.showKeyboard(inputField);
	}
	
	/**
	 * With input enabled, order 1 switches from undo to delete, order 2 switches from delete to
	 * undo, and order 0 hides both. With input disabled, both are hidden whatever the order is.
	 */
	private void updateButtons() {
		if (inputEnabled) {
			if (buttonOrder==0) {
				FabAnimator.hideAll(deleteButton, undoButton);
			} else if (buttonOrder==1) {
				FabAnimator.switchButton(undoButton, deleteButton);
			} else if (buttonOrder==2) {
				FabAnimator.switchButton(deleteButton, undoButton);
			}
		} else {
			FabAnimator.hideAll(undoButton, deleteButton);
		}
	}
	
	@Override
	public void showStatus(int buttonOrder, boolean sendEnabled, CharSequence infoText) {
		this.buttonOrder = buttonOrder;
		updateButtons();
		sendButton.setEnabled(sendEnabled);
		lengthInfo.setText(infoText);
	}
	
	@Override
	public EditText getInputField() {
		return inputField;
	}
	
	@Override
	public void setText(String text, boolean insertSpaces) {
		if (insertSpaces) {
			CharSequence beforeSel = inputField.getText().subSequence(0, inputField.getSelectionStart());
			if (TRAILING_NON_SPACE.matcher(beforeSel).matches() 
					&& LEADING_NON_SPACE.matcher(text).matches()) {
				text = " " + text;
			}
			CharSequence afterSel = inputField.getText().subSequence(inputField.getSelectionEnd(), inputField.length());
			if (LEADING_NON_SPACE.matcher(afterSel).matches() 
					&& TRAILING_NON_SPACE.matcher(text).matches()) {
				text = text + " ";
			}
		}
		// The selection is read again here, but the field has not changed since the checks, so the
		// same range is replaced.
		inputField.getText().replace(inputField.getSelectionStart(), inputField.getSelectionEnd(), text);
	}
	
}
