/*
 * Runs the voice-input microphone button. A click launches a speech recognizer intent with
 * REQUEST_CODE_VOICE. Its result comes back through the launcher's result listener and either goes
 * straight to speechHandler or is shown as a list dialog whose pick returns through the dialog
 * host listener. If no recognizer can be started, a confirm dialog offers to install one or to
 * hide the feature. The button's visibility combines the voice-input setting with the active flag
 * set by the fragment, and all three subscriptions are cancelled when the host is destroyed.
 */
package ru.dravalia.sms.conversation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import ru.dravalia.sms.R;
import ru.dravalia.sms.app.SettingsStore;

import su.j2e.af.app.FragmentHost;
import su.j2e.af.app.Threads;
import su.j2e.af.function.Consumer;
import su.j2e.af.platform.dialog.confirm.ConfirmDialogBuilder;
import su.j2e.af.platform.dialog.confirm.ConfirmEvent;
import su.j2e.af.component.dialog.DialogContracts.DialogHost;
import su.j2e.af.platform.dialog.list.ListDialogBuilder;
import su.j2e.af.platform.dialog.list.ListItemEvent;
import su.j2e.af.platform.intent.IntentFactory;
import su.j2e.af.platform.intent.IntentLauncher;
import su.j2e.af.utils.ViewUtils;
import su.j2e.af.widgets.FabAnimations.FabAnimator;

public class VoiceInput implements ConversationFragment.ToggleListener {
	
	private final static int REQUEST_CODE_VOICE = Threads.nextId();
	/**
	 * Every dialog event of the host reaches dispatchResult, so these tags pick out the two
	 * dialogs this class opened.
	 */
	private final static String recVarDialogTag = VoiceInput.class.getName()+".TAG_DIALOG_REC_VAR";
	private final static String installDialogTag = VoiceInput.class.getName()+".TAG_DIALOG_INSTALL";
	
	private final FloatingActionButton fab;
	private final View micStub;
	
	private boolean micVisible = true;
	private boolean active = true;
	
	VoiceInput(SettingsStore settings, FragmentHost host, 
			final IntentLauncher launcher, View parent, final Consumer<String> speechHandler) {
		
		final DialogHost dialogHost = host.getHostActivity();
		final Context context = parent.getContext();
		
		micStub = parent.findViewById(R.id.f_conv_mic_stub);
		fab = (FloatingActionButton)parent.findViewById(R.id.fab);
		fab.setOnClickListener(v -> startVoiceInput(context, launcher, settings, dialogHost, v));
		fab.setOnLongClickListener(v -> showOptionsMenu(context, settings, v));
		
		// The handler ignores the key, so any setting change re-reads whether voice input is
		// enabled. Calling it once with null applies the current value before the subscription
		// starts.
		Consumer<String> handler = k -> onSettingChanged(settings, k);
		handler.accept(null);
		host.cancelOnDestroy(settings.observeChanges().subscribe(handler));
		
		host.cancelOnDestroy(dialogHost.addListener(o -> dispatchResult(speechHandler, launcher, settings, o)));
		host.cancelOnDestroy(launcher.addResultListener((r,s,i) -> onVoiceResult(settings, dialogHost, context, speechHandler, r, s, i)));
	}
	
	/**
	 * launch returns false when the intent could not be started, and only then is the install
	 * dialog shown.
	 */
	private static void startVoiceInput(Context context, IntentLauncher launcher, SettingsStore settings, DialogHost dialogHost, View v) {
		boolean wasStarted = launcher.launch(IntentFactory.speechRecognizerIntent(context.getString(R.string.voice_input_prompt), settings.getRecLang()), 
				REQUEST_CODE_VOICE, true, true);
		if (!wasStarted) {
			dialogHost.showFragment(new ConfirmDialogBuilder(context)
					.setTitleRes(R.string.pref_voice_input)
					.setMessageRes(R.string.no_voice_rec_app)
					.setPositiveTextRes(R.string.install)
					.setNegativeTextRes(R.string.hide)
					.setSourceTag(installDialogTag)
					.create());
		}
	}
	
	private boolean showOptionsMenu(Context context, SettingsStore settings, View v) {
		PopupMenu popup = new PopupMenu(context, fab);
		popup.getMenu().add(R.string.hide)
				.setOnMenuItemClickListener(
						item -> onHideSelected(settings, item));
		popup.show();
		return true;
	}
	
	private static boolean onHideSelected(SettingsStore settings, MenuItem item) {
		settings.disableVoiceInput();
		return true;
	}
	
	private void onSettingChanged(SettingsStore settings, String k) {
		setMicVisible(settings.isVoiceInputEnabled());
	}
	
	/**
	 * A list pick is passed on as the chosen phrase. On the install dialog, positive opens a voice
	 * search intent and negative turns voice input off, which hides the button through the
	 * settings observer.
	 */
	private static void dispatchResult(Consumer speechHandler, IntentLauncher launcher, SettingsStore settings, Object o) {
		if (o instanceof ListItemEvent) {
			ListItemEvent event = (ListItemEvent)o;
			if (recVarDialogTag.equals(event.tag)) {
				speechHandler.accept(event.item);
			}
		} else if (o instanceof ConfirmEvent) {
			ConfirmEvent click = (ConfirmEvent)o;
			if (installDialogTag.equals(click.sourceTag)) {
				if (click.which == AlertDialog.BUTTON_POSITIVE) {
					launcher.startIntent(IntentFactory.voiceSearchIntent());
				} else if (click.which == AlertDialog.BUTTON_NEGATIVE) {
					settings.disableVoiceInput();
				}
			}
		}
	}
	
	/**
	 * Only RESULT_OK for this request code is handled, so a cancelled recognizer does nothing.
	 * Several matches go to a chooser dialog when the setting asks for it, otherwise the first,
	 * top-ranked match is used. No matches shows a short snackbar instead.
	 */
	private void onVoiceResult(SettingsStore settings, DialogHost dialogHost, Context context, Consumer speechHandler, 
			int request, int resultCode, Intent intent) {
		if (request == REQUEST_CODE_VOICE) {
			if (resultCode == Activity.RESULT_OK) {
				List<String> results = IntentFactory.getSpeechResults(intent);
				if (!results.isEmpty()) {
					if (settings.isRecVarsShown()) {
						dialogHost.showFragment(new ListDialogBuilder(context)
								.setItemsList(results)
								.setTag(recVarDialogTag)
								.createFragment());
					} else {
						speechHandler.accept(results.get(0));
					}
				} else {
					Snackbar.make(fab, R.string.rec_error_no_matches, Snackbar.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	@Override
	public void setActive(boolean active) {
		this.active = active;
		updateVisibility();
	}
	
	/**
	 * The button needs both flags, but the stub depends only on the setting. For example, voice
	 * enabled but inactive hides both the button and the stub.
	 */
	private void updateVisibility() {
		FabAnimator.setShown(fab, micVisible && active);
		ViewUtils.setVisible(micStub, !micVisible);
	}
	
	private void setMicVisible(boolean show) {
		this.micVisible = show;
		updateVisibility();
	}
	
}
