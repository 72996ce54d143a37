/*
 * Shows the four promotion choices for a pawn move and reports the pick to the attached host. The
 * factory stores the promoting color and the move's from and to squares as arguments. onCreateView
 * reads them to turn and draw the buttons. The shared click listener reads the squares again and
 * passes the chosen type with the move to the host. The host is captured in onAttach and cleared
 * in onDetach, so the views are built only while the fragment is attached.
 */
package com.teltetro.chessfor2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Chessman;
import com.teltetro.engine.chess.Location;

public class FragPanelPromotion extends Fragment {
	private static final String ARG_COLOR = "ARG_COLOR";
	private static final String ARG_FROM = "ARG_FROM";
	private static final String ARG_TO = "ARG_TO";

	/**
	 * The values go into a Bundle rather than into fields, so the system can restore them when it
	 * recreates the fragment.
	 */
	public static FragPanelPromotion newInstance(ChessColor color, Location from, Location to) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_COLOR, color);
		args.putSerializable(ARG_FROM, from);
		args.putSerializable(ARG_TO, to);
		FragPanelPromotion fragment = new FragPanelPromotion();
		fragment.setArguments(args);
		return fragment;
	}

	private FragPanelHost m_host;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.frag_panel_promotion, container, false);
		ImageButton queen = (ImageButton) root.findViewById(R.id.queen);
		ImageButton knight = (ImageButton) root.findViewById(R.id.knight);
		ImageButton bishop = (ImageButton) root.findViewById(R.id.bishop);
		ImageButton rook = (ImageButton) root.findViewById(R.id.rook);

		// Set rotation
		final Bundle args = getArguments();
		ChessColor color = (ChessColor) args.getSerializable(ARG_COLOR);
		// The buttons are turned upside down when the promoting color differs from the host's
		// owner color. m_host is already set here because onAttach runs before onCreateView.
		if (color != m_host.onGetOwnerColor()) {
			queen.setRotation(180);
			knight.setRotation(180);
			bishop.setRotation(180);
			rook.setRotation(180);
		}

		// Set listener
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Compute promotion type
				Chessman.TypeCode type;
				// Any id other than queen, knight or bishop falls to the default, so the rook
				// button yields ROOK.
				switch (view.getId()) {
				case R.id.queen:
					type = Chessman.TypeCode.QUEEN;
					break;
				case R.id.knight:
					type = Chessman.TypeCode.KNIGHT;
					break;
				case R.id.bishop:
					type = Chessman.TypeCode.BISHOP;
					break;
				default:
					type = Chessman.TypeCode.ROOK;
				}

				// Get arguments to re-construct the move
				Location from = (Location) args.getSerializable(ARG_FROM);
				Location to = (Location) args.getSerializable(ARG_TO);
				m_host.onPromotionTypeSelection(type, from, to);
			}
		};
		queen.setOnClickListener(click);
		knight.setOnClickListener(click);
		bishop.setOnClickListener(click);
		rook.setOnClickListener(click);

		// Set images
		Bitmap[][] chessmen = Globals.peekChessmenImages();
		// Cached bitmaps are used only if something has already loaded them, because peek never
		// loads. Otherwise the bundled drawables for the promoting color are shown.
		if (chessmen != null) {
			queen.setImageBitmap(chessmen[color.ordinal()][Chessman.TypeCode.QUEEN.ordinal()]);
			knight.setImageBitmap(chessmen[color.ordinal()][Chessman.TypeCode.KNIGHT.ordinal()]);
			bishop.setImageBitmap(chessmen[color.ordinal()][Chessman.TypeCode.BISHOP.ordinal()]);
			rook.setImageBitmap(chessmen[color.ordinal()][Chessman.TypeCode.ROOK.ordinal()]);
		} else {
			if (color == ChessColor.WHITE) {
				queen.setImageResource(R.drawable.queen_w);
				knight.setImageResource(R.drawable.knight_w);
				bishop.setImageResource(R.drawable.bishop_w);
				rook.setImageResource(R.drawable.rook_w);
			} else {
				queen.setImageResource(R.drawable.queen_b);
				knight.setImageResource(R.drawable.knight_b);
				rook.setImageResource(R.drawable.rook_b);
				bishop.setImageResource(R.drawable.bishop_b);
			}
		}

		return root;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		m_host = (FragPanelHost) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		m_host = null;
	}
}
