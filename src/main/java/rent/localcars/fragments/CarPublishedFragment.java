/*
 * A CarListFragment subclass that sets the inherited mState to 1 and handles OK results for
 * ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID. Depending on the returned "state", it moves the car to a
 * linked CarOnEditFragment, replaces it in place, or removes it.
 */
package rent.localcars.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import rent.localcars.model.Car;
import rent.localcars.utils.Const;

public class CarPublishedFragment extends CarListFragment {
    static final String LOG_TAG = "CarPublishedFragment";
    /**
     * Null until setCarOnEditFragment is called. A result with state 0 dereferences it, so it must
     * be set first.
     */
    public CarOnEditFragment getCarOnEditFragment() {
        return mCarOnEditFragment;
    }

    public void setCarOnEditFragment(CarOnEditFragment carOnEditFragment) {
        mCarOnEditFragment = carOnEditFragment;
    }
    CarOnEditFragment mCarOnEditFragment;

    public CarPublishedFragment() {
        // Sets the inherited mState field to 1, the value this subclass uses.
        mState = 1;
    }

    /**
     * Handles results from the car activity, code ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID. The returned "state" says where the car
     * now belongs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case Const.ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID:
                if(intent != null) {
                    Bundle bundle = intent.getExtras();
                    Car car = (Car)bundle.getSerializable("car");
                    int position = bundle.getInt("position");
                    // State 0 moves the car, 1 replaces it, and 2 removes it. Any other value
                    // leaves both lists unchanged.
                    int rentState = bundle.getInt("state");
                    switch (rentState) {
                        case 0: // Перенос в редактируемые
                            // The removal from this list is notified first. The car is then
                            // appended to the other fragment's list, whose insertion is notified
                            // at its new last index.
                            mCarList.remove(position);
                            mAdapter.notifyItemRemoved(position);
                            getCarOnEditFragment().getCarList().add(car);
                            getCarOnEditFragment().getAdapter().notifyItemInserted(getCarOnEditFragment().getCarList().size() - 1);
                            break;
                        case 1: // Изменение опубликованная на опубликованная
                            // Stores the returned car object at the same position and redraws only
                            // that row.
                            mCarList.set(position, car);
                            mAdapter.notifyItemChanged(position);
                            break;
                        case 2: // Удаление опубликованной
                            mCarList.remove(position);
                            mAdapter.notifyItemRemoved(position);
                            break;
                    }
                }
                break;
        }
    }
}
