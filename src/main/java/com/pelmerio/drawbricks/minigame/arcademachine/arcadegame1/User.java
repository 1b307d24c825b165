/*
 * Tracks the player's score, lives and eaten count, and moves the player in steps of 2 sub-units
 * on a grid of 10 sub-units per tile. Each tick, move() reads the queued direction set by
 * setDirection, asks game.map whether the tile ahead is floor or wall, and may change tiles, score
 * and level state on the game. The draw methods scale sub-unit positions by map.tileSize. init()
 * also calls newLevel(), so reset() places the player twice.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame1;

import android.graphics.Point;
import android.util.Pair;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

public class User {
	private int score;
	private byte lives;
	private int eatenCount;
	public final int color = 0xffcc00;
	/**
	 * Held in sub-units, so (90, 120) is tile (9, 12); replaced with a new Point on each move
	 * rather than changed in place.
	 */
	private Point position = null;
	// directions: 0 up, 1 right, 2 down, 3 left, -1 stopped
	private byte currentDirection;
	private byte nextDirection;
	
	private final ArcadeGame1 game;
	
	public User(ArcadeGame1 game) {
		eatenCount = 0;
		
		this.game = game;
		init();
	}
	
	public void init() {
		score = 0;
		lives = 3;
		newLevel();
	}
	
	public void addScore(int add) {
		score += add;
		// Grants one extra life only on the call that crosses 10000, e.g. 9990 + 50 gives 10040
		// and lives goes up by one; later additions do not.
		if(score >= 10000 && score - add < 10000) {
			lives++;
		}
	}
	
	public int getScore() {
		return score;
	}
	
	public void loseLife() {
		lives--;
	}
	
	public byte getLives() {
		return lives;
	}
	
	public void newLevel() {
		resetPosition();
		eatenCount = 0;
	}
	
	public void resetPosition() {
		position = new Point(90, 120);
		currentDirection = 3;
		nextDirection = 3;
	}
	
	public void reset() {
		init();
		resetPosition();
	}
	
	public Point getNewPosition(byte direction, Point point) {
		int dx = (direction == 3) ? -2 : (direction == 1) ? 2 : 0;
		int dy = (direction == 2) ? 2 : (direction == 0) ? -2 : 0;
		
		return new Point(point.x + dx, point.y + dy);
	}
	
	public boolean isOnWholeSquare(int x) {
		return x % 10 == 0;
	}
	
	/**
	 * Rounds sub-units to the nearest tile, e.g. 34 gives 3 and 35 gives 4.
	 */
	public int pointToCoord(int x) {
		return Math.round(x / 10.0f);
	}
	
	/**
	 * Snaps to the tile edge ahead for right or down and behind otherwise, e.g. 23 gives 30 for
	 * direction 1 and 20 for direction 3.
	 */
	public int nextSquare(int x, byte direction) {
		final int rem = x % 10;
		if(rem == 0) return x;
		else if(direction == 1 || direction == 2) {
			return x + (10 - rem);
		}
		else return x - rem;
	}
	
	public Point next(Point point, byte direction) {
		return new Point(pointToCoord(nextSquare(point.x, direction)), pointToCoord(nextSquare(point.y, direction)));
	}
	
	public boolean isOnGridSquare(Point point) {
		return isOnWholeSquare(point.y) && isOnWholeSquare(point.x);
	}
	
	/**
	 * A reversal along the same axis may happen anywhere, while a 90 degree turn needs move() to
	 * be on a grid square.
	 */
	public boolean isOnSamePlane() {
		if((nextDirection == 3 || nextDirection == 1)
		   && (currentDirection == 3 || currentDirection == 1)) {
			return true;
		}
		else if((nextDirection == 0 || nextDirection == 2)
		   && (currentDirection == 0 || currentDirection == 2)) {
			return true;
		}
		else return false;
	}
	
	protected Pair<Point, Point> move() {
		Point oldPosition = position;
		Point newPosition = null;
		
		// A queued turn is tried first and kept only if legal; otherwise the step falls back to
		// the current direction.
		if(nextDirection != currentDirection) {
			newPosition = getNewPosition(nextDirection, position);
			if(isOnSamePlane() || (isOnGridSquare(position) && game.map.isFloor(next(newPosition, nextDirection)))) {
				currentDirection = nextDirection;
			}
			else newPosition = null;
		}
		if(newPosition == null) newPosition = getNewPosition(currentDirection, position);
		// Stops only when exactly on a grid square facing a wall, so a move already under way
		// always finishes its tile.
		if(isOnGridSquare(position) && game.map.isWall(next(newPosition, currentDirection))) currentDirection = -1;
		
		// While stopped, new and old positions are the same.
		if(currentDirection == -1) return new Pair<Point, Point>(position, position);
		// Tunnel wrap: running right past 190 re-enters at -10 and running left past -12 re-enters
		// at 190.
		if(newPosition.x >= 190 && currentDirection == 1) newPosition = new Point(-10, newPosition.y);
		if(newPosition.x <= -12 && currentDirection == 3) newPosition = new Point(190, newPosition.y);
		
		position = newPosition;
		
		// tiles: 1 biscuit, 2 blank, 4 pill
		Point nPosition = next(position, currentDirection);
		byte nTile = game.map.getTile(nPosition);
		// By operator precedence the mid-square check limits only biscuits (1); a pill (4) ahead
		// is eaten at once, e.g. 10 points or 50 points.
		if((isMidSquare(position.y) || isMidSquare(position.x)) && nTile == 1 || nTile == 4) {
			game.map.setTile(nPosition, (byte) 2);
			addScore(nTile == 1 ? 10 : 50);
			
			eatenCount++;
			if(eatenCount >= game.map.biscuitCount) game.completedLevel();
			
			if(nTile == 4) game.eatenPill();
		}
		return new Pair<Point, Point>(position, oldPosition);
	}
	
	private boolean isMidSquare(int x) {
		return x % 10 > 3;
	}
	
	/**
	 * Fades alpha to zero and widens the mouth by 90 degrees on each side as fraction goes from 0
	 * to 1, e.g. at 0.5 the arc runs from 360 to 180 degrees.
	 */
	protected void drawDead(GLCanvas canvas, float fraction) {
		if(fraction >= 1) return;
		
		canvas.setColor(color, 1 - fraction);
		final float radius = game.map.tileSize / 2.0f;
		final float centerX = position.x / 10.0f * game.map.tileSize + radius;
		final float centerY = position.y / 10.0f * game.map.tileSize + radius;
		final float offset = 90 * fraction;
		canvas.drawArc(centerX, centerY, radius, Mathf.toRadians(315 + offset), Mathf.toRadians(225 - offset));
	}
	
	public void draw(GLCanvas canvas) {
		// When stopped, the queued direction still orients the mouth.
		byte direction = currentDirection == -1 ? nextDirection : currentDirection;
		final float end;
		float start = 0;
		// The mouth is open only during the first half of each tile along the direction of travel;
		// otherwise a full 0 to 360 circle is drawn.
		end = (direction == 1 && position.x % 10 < 5) ? (start = 45) + 270
			: (direction == 2 && position.y % 10 < 5) ? (start = 135) - 90
			: (direction == 0 && position.y % 10 < 5) ? (start = 315) - 90
			: (direction == 3 && position.x % 10 < 5) ? (start = 225) - 90
			: (start = 0) + 360;
		
		canvas.setColor(color);
		canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);
		
		final float radius = game.map.tileSize / 2.0f;
		canvas.drawArc(position.x / 10.0f * game.map.tileSize + radius, position.y / 10.0f * game.map.tileSize + radius, radius, Mathf.toRadians(start), Mathf.toRadians(end));
	}
	
	public void setDirection(byte direction) {
		this.nextDirection = direction;
	}
}
