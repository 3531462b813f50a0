/*
 * Shows a dialog with a scrolling list of nine color swatches, and returns the chosen color's name
 * to the hosting activity. COLOR_NAMES and COLOR_RES are parallel arrays, so one index identifies
 * both the name that is sent back and the color resource that is drawn. ColorAdapter owns the
 * selected index. Tapping a swatch updates that index, redraws every swatch and runs the refresh
 * action. The refresh action tints the title and enables Apply only when the selection differs
 * from the color passed in. The selected index survives recreation through the saved instance
 * state, and Apply dispatches the name together with the request code.
 */
package ru.dravalia.sms.prefs;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.dravalia.sms.R;

import su.j2e.af.app.ActivityHost;
import su.j2e.af.function.ContextMenuConsumer;
import su.j2e.af.ui.ViewHolders;
import su.j2e.af.utils.ArrayUtils;
import su.j2e.af.utils.BundleUtils;
import su.j2e.af.utils.ContextUtils;
import su.j2e.af.utils.FragmentUtils;
import su.j2e.af.utils.ViewUtils;

public class ColorPickerDialog extends AppCompatDialogFragment {

    private static final String PACKAGE_PREFIX = "ru.dravalia.sms.b.d.a";

    private static final String ARG_REQUEST = PACKAGE_PREFIX + ".ARG_REQUEST";
    private static final String ARG_CURRENT = PACKAGE_PREFIX + ".ARG_CURRENT";
    private static final String ARG_TITLE = PACKAGE_PREFIX + ".ARG_TITLE";
    private static final String STATE_SELECTED = PACKAGE_PREFIX + ".STATE_SELECTED";

    /**
     * Holds the selected position. It notifies the dialog through onChange after every tap, so the
     * title and Apply button follow the selection.
     */
    private static class ColorAdapter extends RecyclerView.Adapter {

        private int selected;

        private final Runnable onChange;

        ColorAdapter(int selected, Runnable onChange) {
            super();
            // The list is fixed, so each position serves as its own stable id.
            setHasStableIds(true);
            this.selected = selected;
            this.onChange = onChange;
        }

        int getSelected() {
            return selected;
        }

        @Override
        public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The holder reports its adapter position back, and select stores it as the new
            // selection.
            return new ColorHolder(parent, selected -> select(selected));
        }

        private void select(int index) {
            selected = index;
            // Every row is rebound, so the swatch that was selected before loses its selected
            // state along with the new one gaining it.
            notifyDataSetChanged();
            // This runs after the index is updated, so refreshColors reads the new selection.
            onChange.run();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ColorHolder) holder).bindColor(COLOR_RES[position], selected == position);
        }

        @Override
        public int getItemCount() {
            return COLOR_RES.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    private static class ColorHolder extends ViewHolders.BaseViewHolder {

        private final ImageView swatch;

        /**
         * Clicks on the whole row, not just the swatch image, select the color.
         */
        public ColorHolder(ViewGroup parent, ContextMenuConsumer consumer) {
            super(parent, R.layout.i_color);
            swatch = (ImageView) findView(R.id.i_color_iv);
            itemView.setOnClickListener(v -> onSwatchClick(consumer, v));
        }

        private void onSwatchClick(ContextMenuConsumer consumer, View view) {
            withPosition(consumer);
        }

        void bindColor(int colorRes, boolean selected) {
            // The swatch is tinted instead of given a new drawable, so the layout's shape and
            // selected-state styling stay in place.
            ViewCompat.setBackgroundTintList(swatch, ColorStateList.valueOf(android.support.v4.content.ContextCompat.getColor(getContext(), colorRes)));
            // The selected flag lets the swatch drawable show its checked look.
            swatch.setSelected(selected);
        }

    }

    private static final String[] COLOR_NAMES;
    private static final int[] COLOR_RES;

    static {
        COLOR_NAMES = new String[] {
                "cyan",
                "red",
                "purple",
                "indigo",
                "orange",
                "green",
                "yellow",
                "pink",
                "blue"};
        // The order must match COLOR_NAMES entry for entry: index 1 is both the name "red" and
        // R.color.red.
        COLOR_RES = new int[] {
                R.color.cyan,
                R.color.red,
                R.color.purple,
                R.color.indigo,
                R.color.orange,
                R.color.green,
                R.color.yellow,
                R.color.pink,
                R.color.blue};
    }

    /**
     * Factory method, creates new color picker dialog instance with given arguments.
     */
    static ColorPickerDialog newInstance(int request, String title, String current) {
        // The request code travels back unchanged with the result, so the caller can tell which
        // preference opened the picker.
        Bundle args = BundleUtils.builder()
                .putInt(ARG_REQUEST, request)
                .putString(ARG_CURRENT, current)
                .putString(ARG_TITLE, title)
                .build();
        return FragmentUtils.withArguments(new ColorPickerDialog(), args);
    }

    /**
     * This is created in createView and read later by onApply, refreshColors and
     * onSaveInstanceState, so it exists only once the dialog has been created.
     */
    private ColorAdapter adapter;

    private View createView(ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.d_color, container, false);
        final RecyclerView recyclerView = (RecyclerView) view
                .findViewById(R.id.d_color_rv);
        final View shadowBottom = view.findViewById(R.id.d_color_shadow_bottom);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The bottom shadow stays visible while the list can still scroll down, and hides
                // once the last swatch is reached.
                ViewUtils.setVisible(shadowBottom, recyclerView.canScrollVertically(1));
            }
        });

        TextView titleLabel = (TextView) view.findViewById(R.id.d_color_title);
        titleLabel.setText(getArguments()
                .getString(ARG_TITLE));

        Button applyBtn = (Button) view.findViewById(R.id.d_color_apply);
        applyBtn.setOnClickListener(v -> onApply(v));

        // The name passed in is turned into an index in COLOR_NAMES, and that index marks the
        // color Apply compares against.
        int current = ArrayUtils.indexOf(getArguments().getString(ARG_CURRENT), COLOR_NAMES);

        Runnable refreshAction = () -> refreshColors(titleLabel, applyBtn, current);
        // After recreation the user's unsaved pick is restored. Otherwise the list starts on the
        // current color.
        int selected = savedInstanceState != null ?
                savedInstanceState.getInt(STATE_SELECTED) : current;

        adapter = new ColorAdapter(selected, refreshAction);
        // This must run after the adapter is assigned, because refreshColors reads the field. It
        // gives the title and button their initial tint before any tap.
        refreshAction.run();

        recyclerView.setAdapter(adapter);

        return view;
    }

    private void onApply(View v) {
        ((ActivityHost) getActivity())
                .dispatchEvent(getArguments().getInt(ARG_REQUEST),
                        COLOR_NAMES[adapter.getSelected()]);
        dismiss();
    }

    private void refreshColors(TextView titleLabel, Button applyBtn, int current) {
        int selected = adapter.getSelected();
        int colorRes = COLOR_RES[selected];
        int res = android.support.v4.content.ContextCompat.getColor(getActivity(), colorRes);
        int normal = ContextUtils.getThemeValue(getActivity(), R.attr.colorButtonNormal);
        titleLabel.setBackgroundColor(res);
        // Apply is enabled only for a new choice. For example, with current 2 (purple), selecting
        // purple again disables the button, while selecting 4 enables it with orange text.
        applyBtn.setEnabled(current != selected);
        // A disabled button takes the theme's normal button color, and an enabled one takes the
        // chosen color.
        applyBtn.setTextColor(!applyBtn.isEnabled() ? normal : res);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setView(createView(null, savedInstanceState))
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection is saved so that createView can restore it when the dialog is recreated.
        outState.putInt(STATE_SELECTED, adapter.getSelected());
    }

}
