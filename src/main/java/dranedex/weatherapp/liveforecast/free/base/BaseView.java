package dranedex.weatherapp.liveforecast.free.base;

/**
 * A screen driven by a BasePresenter.
 */
public interface BaseView {
}
