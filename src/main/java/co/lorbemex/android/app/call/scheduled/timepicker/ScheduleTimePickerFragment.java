/*
 * Shows the scheduling time picker: a picker of slot labels, a state text for loading and errors,
 * and a next button, all driven by SchedulePresenter through the View methods. onCreate builds the
 * presenter, onCreateView wires the picker and the button to it, and onResume calls start, so
 * slots are requested again on every resume. Picker changes go to onItemSelected and a next click
 * to onNextClicked, which leads to the phone number step in scheduled mode.
 */
package co.lorbemex.android.app.call.scheduled.timepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import co.lorbemex.android.R;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputFragment;
import co.lorbemex.android.app.dialog.BaseFragment;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.libs.picker.Picker;
import co.lorbemex.android.libs.picker.PickerSettings;

import java.util.Arrays;

public class ScheduleTimePickerFragment extends BaseFragment implements ScheduleTimePickerContract.View {

  /**
   * Created in onCreate, so it exists before onCreateView installs listeners that call it.
   */
  private ScheduleTimePickerContract.Presenter mPresenter;

  private Picker mPicker;

  private FancyButton mNextButton;

  /**
   * Shows loading or error text; it and mPicker swap visibility, so only one is shown at a time.
   */
  private TextView mStateView;

  public static ScheduleTimePickerFragment newInstance() {
    return new ScheduleTimePickerFragment();
  }

  @Override
  public void openPhoneNumberInput(CallMode callMode) {
    // Passes the call mode on to the phone number input fragment, swapped in through
    // FragmentHelper under the tag shown.
    FragmentHelper.replaceDialogWithBackStack(this,
        PhoneNumberInputFragment.newInstance(callMode), "PhoneNumberInputFragment");
  }

  @Override
  public void showTimeSlots(String[] timeSlots, int selectedIndex) {
    PickerSettings.Builder builder = new PickerSettings.Builder();
    builder.dividerColor = getUjetTheme().getThemeColor(R.color.ujet_white);
    builder.items = Arrays.asList(timeSlots);
    // Gives the picker its initial position, so a previously saved slot appears chosen again.
    builder.selectedItem = selectedIndex;
    PickerSettings settings = builder.build();

    mPicker.setSettings(settings);
    ViewStyler.stylePicker(getUjetTheme(), mPicker);
    mPicker.setVisibility(View.VISIBLE);
    mStateView.setVisibility(View.INVISIBLE);
  }

  @Override
  public boolean onScheduleFinished() {
    // Reports whether the fragment is attached. The presenter checks this before each view call
    // because its network and use-case callbacks can arrive after the fragment is gone.
    return isAdded();
  }

  @Override
  public void showLoading() {
    mStateView.setVisibility(View.VISIBLE);
    mStateView.setText(R.string.ujet_common_loading);
    mPicker.setVisibility(View.INVISIBLE);
  }

  @Override
  public void showError() {
    mStateView.setVisibility(View.VISIBLE);
    mStateView.setText(R.string.ujet_common_error);
    mPicker.setVisibility(View.INVISIBLE);
  }

  @Override
  public void enableNextButton() {
    mNextButton.setEnabled(true);
  }

  @Override
  public void showMenuUpdatedAlert() {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      Toast.makeText(activity,
          R.string.ujet_menu_updated_alert, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void closeScreen() {
    Activity activity = getActivity();
    if (activity != null) {
      // The intent is read before finish so that a UjetActivity can be started again with the same
      // intent. Any other host starts the Ujet activity through UjetInternal instead.
      Intent intent = activity.getIntent();
      activity.finish();
      if (activity instanceof UjetActivity) {
        startActivity(intent);
      } else {
        UjetInternal.startUjetActivity();
      }
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Arguments go in constructor order: context, repository, API client, this view, then the call
    // router as the use-case handler. The queue use case fills the menu-count slot and the
    // call-history use case fills the language slot.
    mPresenter =
        new SchedulePresenter(getContext(),
            LocalRepository.getInstance(getContext(),
                ServiceLocator.getConfig()),
            getApiClient(),
            this,
            ServiceLocator.getCallRouter(), ServiceLocator.createQueueUseCase(getActivity()),
            ServiceLocator.createCallHistoryUseCase(getActivity()));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clearing first leaves the exit item as the only entry this fragment adds.
    menu.clear();
    inflater.inflate(R.menu.ujet_menu_exit, menu);
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.ujet_fragment_single_choice, container, false);

    ViewStyler.applyBackground(getUjetTheme(), root);

    mPicker = (Picker) root.findViewById(R.id.picker);

    // A click and a scroll selection both report through onItemSelected, so the presenter keeps
    // whichever index came last.
    mPicker.setOnClickItemPickerListener(new Picker.OnClickItemPickerListener() {
      @Override public void onItemClicked(int index) {
        mPresenter.onItemSelected(index);
      }

      @Override public void onItemSelected(int index) {
        mPresenter.onItemSelected(index);
      }
    });

    TextView titleView = (TextView) root.findViewById(R.id.title_view);
    ViewStyler.applyTypeface(getUjetTheme(), titleView);
    titleView.setText(getString(R.string.ujet_schedule_time_title));

    TextView descriptionView = (TextView) root.findViewById(R.id.description);
    ViewStyler.applyTypeface(getUjetTheme(), descriptionView);
    descriptionView.setText(R.string.ujet_schedule_time_description);

    mNextButton = (FancyButton) root.findViewById(R.id.next_button);
    // disable the button by default
    // enable it when time slots loaded successfully
    mNextButton.setEnabled(false);
    mNextButton.setText(getString(R.string.ujet_common_next));
    ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), mNextButton);
    mNextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mPresenter.onNextClicked();
      }
    });

    mStateView = (TextView) root.findViewById(R.id.state);

    // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
    // fragment.
    setHasOptionsMenu(true);

    return root;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Exit finishes the whole activity. Home pops one back stack entry, falling back to default
    // handling when there is no fragment manager.
    if (item.getItemId() == R.id.ujet_menu_item_exit) {
      Activity activity = getActivity();
      if (activity != null) {
        activity.finish();
      }
      return true;
    } else if (item.getItemId() == android.R.id.home) {
      FragmentManager fragmentManager = getFragmentManager();
      if (fragmentManager == null) {
        return super.onOptionsItemSelected(item);
      } else {
        fragmentManager.popBackStack();
        return true;
      }
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so returning to this screen shows loading again and requests fresh
    // slots.
    mPresenter.start();
  }
}
