package com.fenrolix.taxista.position;

import com.fenrolix.taxista.items.Position;

/**
 * What the position sender is told about each position it sent.
 */
public interface PositionReceived {

    void onGetPositionSuccess(Position position);

    void onGetPositionError(String error);

    /** The server refused the session token (HTTP 401 or 403). */
    void onGetPositionErrorToken();
}
