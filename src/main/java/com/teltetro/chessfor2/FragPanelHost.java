/*
 * Contract that the panel fragments cast their hosting activity to: owner color, the game
 * (fragments bind the service when it is null), per-color draw offers and promotion choice.
 */
package com.teltetro.chessfor2;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Chessman;
import com.teltetro.engine.chess.Game;
import com.teltetro.engine.chess.Location;

interface FragPanelHost {
    ChessColor onGetOwnerColor();
    Game onGetGame();
    boolean onGetIsDrawOffered(ChessColor color);
    void onSetIsDrawOffered(ChessColor color, boolean offered);
    void onPromotionTypeSelection(Chessman.TypeCode type, Location from, Location to);
}
