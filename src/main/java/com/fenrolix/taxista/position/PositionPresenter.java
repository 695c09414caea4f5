package com.fenrolix.taxista.position;

import android.content.Context;

import com.fenrolix.taxista.R;
import com.fenrolix.taxista.Utils.SessionManager;
import com.fenrolix.taxista.api.ServiceFactory;
import com.fenrolix.taxista.items.Position;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends one position to the position tracker URL stored at start-up and reports the reply to the
 * sender; the events the reply carries are then handed on by PositionHelper.
 */
public class PositionPresenter {

    /* VARIABLES */
    private final Context context;
    private final PositionReceived positionReceived;

    /* CONSTRUCTOR */
    public PositionPresenter(Context context, PositionReceived positionReceived) {
        this.context = context.getApplicationContext();
        this.positionReceived = positionReceived;
    }

    /**
     * Sends a position.
     *
     * @param token     User token (authentication goes in the request header).
     * @param latitude  Latitude.
     * @param longitude Longitude.
     * @param accuracy  Accuracy in metres.
     * @param libre     1 when the taxi is free, 0 when busy.
     */
    public void getPosition(String token, double latitude, double longitude, float accuracy, int libre) {
        String url = SessionManager.getInstance(context).getUrlPosition();
        ServiceFactory.getInstance().getApiService()
                .position(url, latitude, longitude, (double) accuracy, libre)
                .enqueue(new Callback<Position>() {
                    @Override
                    public void onResponse(Call<Position> call, Response<Position> response) {
                        if (response.isSuccessful()) {
                            // An empty reply is an accepted position with nothing to hand on.
                            Position position = response.body() != null ? response.body() : new Position();
                            positionReceived.onGetPositionSuccess(position);
                            PositionHelper.handOn(context, position);
                        } else if (response.code() == 401 || response.code() == 403) {
                            positionReceived.onGetPositionErrorToken();
                        } else {
                            positionReceived.onGetPositionError(context.getString(R.string.error_ws_position));
                        }
                    }

                    @Override
                    public void onFailure(Call<Position> call, Throwable t) {
                        positionReceived.onGetPositionError(context.getString(R.string.error_ws_position));
                    }
                });
    }
}
