/*
 * Presenter base holding one view reference, set by attachView and cleared by detachView, that
 * subclasses read through getView.
 */
package dranedex.weatherapp.liveforecast.free.base;

/**
 * Holds the view it drives between attachView and detachView; getView() is null outside that span.
 */
public class BasePresenter<V extends BaseView> {

    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    protected V getView() {
        return view;
    }
}
