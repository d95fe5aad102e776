package rent.localcars.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import rent.localcars.model.Car;
import rent.localcars.utils.Const;

public class CarOnEditFragment extends CarListFragment {
    static final String LOG_TAG = "CarOnEditFragment";

    private CarPublishedFragment mCarPublishedFragment;

    public CarPublishedFragment getCarPublishedFragment() {
        return mCarPublishedFragment;
    }

    public void setCarPublishedFragment(CarPublishedFragment carPublishedFragment) {
        mCarPublishedFragment = carPublishedFragment;
    }

    public CarOnEditFragment() {
        // State 0 asks the server for ads that are on edit.
        mState = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if(data!= null) {
                // Only code ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID is handled, which is the code used when an item of this list is
                // opened.
                if (requestCode == Const.ADD_CAR_ACTIVITY_FROM_CAR_FRAGMENT_ID) {
                    Bundle extras = data.getExtras(); // получаем данные из AddCarActivity
                    Car car = (Car) extras.getSerializable("car"); // объект отсылается из AddCarActivity
                    int position =  extras.getInt("position");
                    int state = extras.getInt("state"); // добавить в список состояние удалить из списка или же изменить объект
                    switch (state){
                        case 0: // файл находился в этом списке - менять
                            // The position extra must still point to this item in mCarList, or
                            // another ad is replaced.
                            mCarList.set(position, car);
                            mAdapter.notifyItemChanged(position);
                            break;
                        case 1: // файл находился в данном списке - опубликовать при этом пришлось удалить
                            // Removes first, then adds to the published list; the notify call uses
                            // the new last index, e.g. size 5 gives index 4.
                            mCarList.remove(position); // удаляем из объявлений на редактировании
                            mAdapter.notifyItemRemoved(position);
                            getCarPublishedFragment().getCarList().add(car);  // добавляем в опубликованные
                            getCarPublishedFragment().getAdapter().notifyItemInserted(getCarPublishedFragment().getCarList().size() - 1); // объявление добавляется в конец списка
                            break;
                        case 2: // просто удаляем из списка
                            // State 2 deletes the ad from this list only.
                            mCarList.remove(position);
                            mAdapter.notifyItemRemoved(position);
                            break;
                    }
                }
            }
        }
    }
}
