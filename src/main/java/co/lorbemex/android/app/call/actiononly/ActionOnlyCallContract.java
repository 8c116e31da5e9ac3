/*
 * Groups the two sides of the action-only call screen: a view that can show the next screen or the
 * menu name and finish its activity, and a presenter that starts, stops and handles two button
 * clicks.
 */
package co.lorbemex.android.app.call.actiononly;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;
import co.lorbemex.android.data.enums.RequestType;

final class ActionOnlyCallContract {

    /**
     * hasDialog lets the presenter avoid showing a second dialog over one that is already visible.
     */
    interface View2 extends AttachableView {

        boolean hasDialog();

        void showNextScreen(RequestType type);

        void showMenuName(String menuName);

        void finishActivityIfAdded();

        void finishActivity();

    }

    interface Presenter extends Startable {
        void onBackToAppClicked();

        void onStartNewCallClicked();

        void stop();
    }

}
