/*
 * Runs one game. It wraps a BoardPGN built from the FEN for the game type and enforces a
 * moveBegin/moveEnd pair per turn with strictly alternating colors. It drives each color's clock,
 * records the game-over reason and winner, counts repeated positions, and notifies registered
 * callbacks. m_currentPlayer is non-null only between a moveBegin and the moveEnd (or game-over
 * call) that completes or ends that turn. Since m_lastMoved starts as BLACK, WHITE must begin
 * first.
 */
package com.teltetro.engine.chess;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

public class Game implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum GameType {
		STANDARD("Standard"), KILLER("Killer Chess");

		public final String m_label;

		GameType(String label) {
			m_label = label;
		}
		public static GameType fromLabel(String label) {
			for (GameType type : GameType.values()) {
				if (type.m_label.equals(label)) {
					return type;
				}
			}
			return null;
		}
		@Override
		public String toString() {
			return m_label;
		}
	}
	
	public static enum GameOverReason {
		CHECKMATE, DRAW_AGREEMENT, DRAW_3_REPEAT, DRAW_50_MOVE, DRAW_STALEMATE, RESIGN, TIME,
	}

	public static interface GameCB {
		void onMoveBegin(Game game);
		void onMoveEnd(Game game, Location from, Location to);
		void onGameOver(Game game);
		void onUndo(Game game, ChessColor playerUp, ChessColor initiator);
	}

	/**
	 * Null until the first addCB. Being transient, it is also null after deserialization, and
	 * every notification loop checks for that.
	 */
	private transient Collection<GameCB> m_cb;
	private ChessColor m_currentPlayer = null;
	private ChessColor m_lastMoved = ChessColor.BLACK;
	private boolean m_isDrawOffer;
	private GameOverReason m_gameOverReason = null;
	private ChessColor m_gameOverWinner = null;
	/**
	 * Maps each position snapshot to the number of times it has occurred. The start position is
	 * counted once in the constructor.
	 */
	private final Map<String, Integer> m_3Repeat = new HashMap<String, Integer>();

	public final UUID m_ID = UUID.randomUUID();
	public final BoardPGN m_board;
	private final Clock[] m_clock;

	public Game(Clock cWhite, Clock cBlack) {
		this(GameType.STANDARD, cWhite, cBlack);
	}

	public Game(GameType type, Clock cWhite, Clock cBlack) {
		switch (type) {
		case KILLER:
			m_board = new BoardPGN(Board.FEN_KILLER);
			break;
		default:
			// standard
			m_board = new BoardPGN(Board.FEN_STANDARD);
		}
		m_board.m_pgn.m_tags.updateSTRDate(new Date());
		update3Repeat();
		// Indexed by ChessColor ordinal. A null entry means that color plays without time control.
		m_clock = new Clock[ChessColor.values().length];
		m_clock[ChessColor.WHITE.ordinal()] = cWhite;
		m_clock[ChessColor.BLACK.ordinal()] = cBlack;
	}

	public void addCB(GameCB cb) {
		if (m_cb == null) {
			m_cb = new LinkedList<GameCB>();
		}
		m_cb.add(cb);
	}

	public void rmCB(GameCB cb) {
		m_cb.remove(cb);
	}

	public Clock getGameClock(ChessColor c) {
		return m_clock[c.ordinal()];
	}

	public GameOverReason getGameOverReason() {
		return m_gameOverReason;
	}

	public ChessColor getGameWinner() {
		return m_gameOverWinner;
	}

	public ChessColor getGameCurrentPlayer() {
		return m_currentPlayer;
	}

	/**
	 * Undo is allowed only when both clocks are absent and the game is not over, and the board
	 * must also permit it.
	 */
	public boolean isUndoAvailable() {
		return (m_clock[ChessColor.WHITE.ordinal()] == null 
				&& m_clock[ChessColor.BLACK.ordinal()] == null) 
				&& (m_gameOverReason == null)
				&& m_board.isUndoAvailable();
	}

	public ChessColor undo() {
		/* manage repetition tracking */
		String signature = getBoardSnapshot();
		// The current position was counted when it was reached. Decrementing, and removing the
		// entry at zero, keeps the counts limited to positions still in the history.
		int count = m_3Repeat.get(signature);
		if (--count == 0) {
			m_3Repeat.remove(signature);
		} else {
			m_3Repeat.put(signature, count);
		}
		ChessColor initiator = m_currentPlayer;
		// Either way this equals m_lastMoved, because mvBegin only lets the opposite of the last
		// mover become current.
		ChessColor playerUp =
				(m_currentPlayer == null) ? m_lastMoved
						: m_currentPlayer.getOpposite();
		m_currentPlayer = null;
		// Flipping m_lastMoved lets the player whose move was taken back begin the next move.
		m_lastMoved = m_lastMoved.getOpposite();
		m_isDrawOffer = false;
		m_board.undo();
		if (m_cb != null) {
			for (GameCB cb : m_cb) {
				cb.onUndo(this, playerUp, initiator);
			}
		}
		return playerUp;
	}

	public boolean moveBegin(ChessColor player) {
		mvBegin(player);
		if (m_cb != null) {
			for (GameCB cb : m_cb) {
				cb.onMoveBegin(this);
			}
		}
		// Returns the draw offer that came with the opponent's last move, so the player now to
		// move can accept it through setGameOverDraw.
		return m_isDrawOffer;
	}

	private void mvBegin(ChessColor player) {
		if (m_currentPlayer != null) {
			throw new InternalError(
					"Previous move intent is not finished");
		} else {
			// Order of checks: an unfinished turn first, then alternation, then game over. The
			// clock starts only after all three checks pass.
			if (m_lastMoved != player.getOpposite()) {
				throw new InternalError(
						"Chess game requires alternating player moves");
			} else {
				if (m_gameOverReason != null) {
					throw new IllegalStateException(
							"Cannot move after game conclusion");
				}
			}
		}
		m_currentPlayer = player;
		Clock clock = m_clock[player.ordinal()];
		if (clock != null) {
			clock.start();
		}
	}

	public GameOverReason moveEnd(String notationFrom, String notationTo,
			boolean isDrawOffer) {
		Location from = Location.getLoc(notationFrom);
		Location to = Location.getLoc(notationTo);
		return moveEnd(from, to, isDrawOffer);
	}

	public GameOverReason moveEnd(Location from, Location to,
			boolean isDrawOffer) {
		GameOverReason reason = mvEnd(from, to, isDrawOffer);
		// If m_currentPlayer is still set, the board rejected the move and the turn continues, so
		// no reason is returned and no callback fires.
		if (m_currentPlayer != null) {
			/* no board level updates */
			reason = null;
		} else {
			/* board level updates */
			Chessman manFromPost = m_board.get(from);
			// An empty source square means a piece really moved. On a timeout the piece is still
			// there, so only onGameOver fires.
			if (m_cb != null && manFromPost == null) {
				for (GameCB cb : m_cb) {
					cb.onMoveEnd(this, from, to);
				}
			}
			if (m_cb != null && reason != null) {
				for (GameCB cb : m_cb) {
					cb.onGameOver(this);
				}
			}
		}
		return reason;
	}

	private GameOverReason mvEnd(Location from, Location to,
			boolean isDrawOffer) {
		GameOverReason reason = null;
		if (m_currentPlayer == null) {
			throw new InternalError("No prior move intention");
		}
		if (from == null || to == null) {
			throw new IllegalArgumentException(
					"Cannot move off the chessboard");
		}
		Chessman man = m_board.get(from);
		if (man == null || man.m_color != m_currentPlayer) {
			throw new IllegalArgumentException(
					"Invalid chessman selection");
		}
		Clock clock = m_clock[m_currentPlayer.ordinal()];
		// Kept so that a rejected move can take back the increment that stop() adds.
		long tRemain = (clock == null) ? 0 : clock.getTimeRemain();
		// stop() adds the increment, and a result of zero or below ends the game before the board
		// move is even tried.
		if (clock != null && clock.stop() <= 0) {
			/* timeout */
			m_gameOverReason = GameOverReason.TIME;
			m_gameOverWinner = m_currentPlayer.getOpposite();
			m_currentPlayer = null;
			reason = GameOverReason.TIME;
		} else {
			Board.MoveResult result = m_board.move(from, to);
			/* board level updates */
			if (!result.isMoved()) {
				/* invalid move */
				if (clock != null) {
					// After an invalid move the same player keeps the turn, with no increment,
					// and the clock resumes.
					clock.setTimeRemain(tRemain);
					clock.start();
				}
			} else {
				/* move completed */
				update3Repeat();
				m_lastMoved = m_currentPlayer;
				m_currentPlayer = null;
				/* Draw offer is only valid for a single triggering mvEnd() call. */
				m_isDrawOffer = isDrawOffer;
				if (result == Board.MoveResult.MOVED_STALEMATE) {
					m_gameOverReason = GameOverReason.DRAW_STALEMATE;
					m_gameOverWinner = null;
					reason = GameOverReason.DRAW_STALEMATE;
				} else if (result == Board.MoveResult.MOVED_CHECKMATE) {
					m_gameOverReason = GameOverReason.CHECKMATE;
					m_gameOverWinner = m_lastMoved;
					reason = GameOverReason.CHECKMATE;
				} else if (m_isDrawOffer) {
					/* Chess draw reasons can be declared on a move boundary */
					if (is3Repeat()) {
						m_gameOverReason = GameOverReason.DRAW_3_REPEAT;
						m_gameOverWinner = null;
						reason = m_gameOverReason;
					} else if (is50Move()) {
						m_gameOverReason = GameOverReason.DRAW_50_MOVE;
						m_gameOverWinner = null;
						reason = m_gameOverReason;
					}
				}
			}
		}
		return reason;
	}

	/* rules pertaining to declared draws */
	public boolean isDrawOffered() {
		return m_isDrawOffer;
	}

	/* threefold repetition; can be declared on a move boundary */
	public boolean is3Repeat() {
		// Uses the count of the current position only. The first occurrence counts as one.
		return getRepeatCount() >= 3;
	}

	/* fifty-move rule; can be declared on a move boundary */
	public boolean is50Move() {
		// The threshold is taken as 50 of whatever turns the board counts as made without
		// progress.
		return m_board.getNoProgressTurnCount() >= 50;
	}

	public void setGameOverTime() {
		if (m_currentPlayer == null) {
			throw new InternalError("Clock expiration only happens during player turn");
		}
		Clock clock = getGameClock(m_currentPlayer);
		if (clock == null) {
			throw new InternalError("Player is not under time control");
		}
		clock.stop();
		// Remaining time is forced to zero, whatever the measured value or any increment added by
		// stop().
		clock.setTimeRemain(0);
		m_gameOverReason = GameOverReason.TIME;
		m_gameOverWinner = m_currentPlayer.getOpposite();
		m_currentPlayer = null;
		if (m_cb != null) {
			for (GameCB cb : m_cb) {
				cb.onGameOver(this);
			}
		}
	}

	public void setGameOverDraw(GameOverReason drawReason) {
		if (drawReason == GameOverReason.DRAW_STALEMATE) {
			throw new InternalError("Stalemate cannot be declared manually");
		}
		if (m_currentPlayer == null) {
			throw new IllegalStateException("Manual draw is only available during player move");
		}
		Clock clock = getGameClock(m_currentPlayer);
		if (clock != null) {
			clock.stop();
		}
		m_gameOverReason = drawReason;
		m_gameOverWinner = null;
		m_currentPlayer = null;
		if (m_cb != null) {
			for (GameCB cb : m_cb) {
				cb.onGameOver(this);
			}
		}
	}

	public void setGameOverResign() {
		if (m_currentPlayer == null) {
			throw new IllegalStateException("Resign only available during player move");
		}
		Clock clock = getGameClock(m_currentPlayer);
		if (clock != null) {
			clock.stop();
		}
		m_gameOverReason = GameOverReason.RESIGN;
		m_gameOverWinner = m_currentPlayer.getOpposite();
		m_currentPlayer = null;
		if (m_cb != null) {
			for (GameCB cb : m_cb) {
				cb.onGameOver(this);
			}
		}
	}

	private int getRepeatCount() {
		String snapshot = getBoardSnapshot();
		// The unboxing relies on the current position being present in the map. The constructor,
		// every completed move and undo's decrement of only the position being left keep it there.
		return m_3Repeat.get(snapshot);
	}

	private void update3Repeat() {
		String snapshot = getBoardSnapshot();
		Integer count = m_3Repeat.get(snapshot);
		if (count == null) {
			count = 1;
		} else {
			++count;
		}
		m_3Repeat.put(snapshot, count);
	}

	private String getBoardSnapshot() {
		String fen = m_board.toString();
		// Splits the FEN at its first four spaces. substring(0, section2End) keeps fields 1 and 2
		// together with the space between them.
		int section1End = fen.indexOf(' ');
		/* fields 1 to 4 of FEN only */
		int section2End = fen.indexOf(' ', section1End + 1);
		int section3End = fen.indexOf(' ', section2End + 1);
		int section4End = fen.indexOf(' ', section3End + 1);
		// Fields 3 and 4 follow without separators. For the standard start this gives
		// "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR wKQkq-". The move counters are dropped.
		return fen.substring(0, section2End)
				+ fen.substring(section2End + 1, section3End)
				+ fen.substring(section3End + 1, section4End);
	}
}
