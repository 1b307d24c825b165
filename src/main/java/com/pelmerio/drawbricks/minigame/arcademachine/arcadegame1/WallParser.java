/*
 * Turns the tile map into wall outlines for drawing. parse() first gathers wall tiles with at
 * least one non-wall among their eight neighbours, then, for each one not yet visited, makePath
 * walks around that group of walls and adds a closed list of points to paths. Points are in pixels
 * from map.tileSize, and z and w carry an elbow corner or NaN.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame1;

import android.graphics.Point;

import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.math.Vector4;

import java.util.ArrayList;

public class WallParser{
	private final Map map;
	public final ArrayList<ArrayList<Vector4>> paths = new ArrayList<>();
	/**
	 * Shared across getStartPoint calls; makePath resets it to 0 only at the start of each path,
	 * so once set it stays for the rest of that path.
	 */
	private float padding;
	
    public WallParser(Map map) {
    	this.map = map;
    }
    
    /**
     * Packs tiles into rows of width + 4, leaving two spare columns on each side for the tunnel,
     * e.g. with width 19, (0, 0) gives 2 and (-2, 1) gives 23; anything outside returns -1.
     */
    private int toIndex(int x, int y) {
    	if(x >= -2 && x < map.width + 2 && y >= 0 && y < map.height) {
    		return x + 2 + y * (map.width + 4);
    	}
    	else return -1;
    }
    
    private Vector4 getStartPoint(ArrayIntSet walls, int x, int y, byte direction) {
    	final Point shift = new Point();
    	map.getDirectionPoint(shift, direction);
    	// A tile whose two side neighbours are not both walls is an edge, so the line is pulled a
    	// quarter tile inward.
    	if(!walls.contains(toIndex(x + shift.y, y - shift.x)) || !walls.contains(toIndex(x - shift.y, y + shift.x))) {
    		padding = map.tileSize / 4.0f;
    	}
    	
    	final float cornerX = -(map.tileSize) / 2.0f + padding;
    	final float cornerY = (map.tileSize) / 2.0f;
    	// Rotates the corner offset (-tileSize/2 + padding, tileSize/2) by direction times 90
    	// degrees around the tile centre, e.g. tileSize 8, padding 0, tile (3, 2): direction 0
    	// gives (24, 24) and direction 1 gives (24, 16).
    	final double radian = direction * 3.1415927f / 2.0f;
    	final float cos = (float) Math.cos(radian);
    	final float sin = (float) Math.sin(radian);
    	return new Vector4(
    		   cornerX * cos - cornerY * sin + (x + 0.5f) * map.tileSize,
    		   cornerX * sin + cornerY * cos + (y + 0.5f) * map.tileSize,
    		   Float.NaN, Float.NaN
    	   );
    }
    
    private void makePath(ArrayIntSet walls, ArrayIntSet hasParsed, int x, int y) {
    	final Point shift = new Point();
    	// Tracing starts toward the wall on the right, else toward the one below. A tile with
    	// neither gives no path.
    	int direction = walls.contains(toIndex(x + 1, y)) ? 1
    				  : walls.contains(toIndex(x, y + 1)) ? 2
    				  : -1;
    	if(direction == -1) {
    		return;
    	}
    	map.getDirectionPoint(shift, (byte) direction);
    	
    	int currentX = x + shift.x;
    	int currentY = y + shift.y;
    	final int originalX = currentX;
    	final int originalY = currentY;
    	final int originalDirection = direction;
    	// Starting from the neighbour tile, not (x, y), means (x, y) is marked only by parse().
    	padding = 0;
    	
    	final ArrayList<Vector4> path = new ArrayList<>();
    	
    	boolean segment = false;
    	boolean hasCorner;
    	
    	do {
    		hasParsed.put(toIndex(currentX, currentY));
    		
    		final Vector4 startPoint = getStartPoint(walls, currentX, currentY, (byte) direction);
    		// After a turn, z and w hold the elbow, taking one coordinate from this point and one
    		// from the previous point, depending on whether the old heading was vertical.
    		if(segment) {
    			final Vector4 previousPoint = path.get(path.size() - 1);
    			if(shift.x == 0) {
    				startPoint.z = startPoint.x;
    				startPoint.w = previousPoint.y;
    			}
    			else {
    				startPoint.z = previousPoint.x;
    				startPoint.w = startPoint.y;
    			}
    		}
    		
    		// Tries the perpendicular side turned to by (direction + 3) % 4, then straight ahead,
    		// then the other side; a dead end reverses and adds an end cap and a corner point.
    		if(walls.contains(toIndex(shift.y + currentX, currentY - shift.x))) {
    			segment = true;
    			hasCorner = false;
    			direction = (byte) ((direction + 3) % 4);
    		}
    		else if(walls.contains(toIndex(shift.x + currentX, shift.y + currentY))) {
    			segment = false;
    			hasCorner = false;
    		}
    		else if(walls.contains(toIndex(currentX - shift.y, shift.x + currentY))) {
    			segment = true;
    			hasCorner = false;
    			direction = (byte) ((direction + 1) % 4);
    		}
    		else {
    			segment = false;
    			hasCorner = true;
    			direction = (byte) ((direction + 2) % 4);
    		}
    		
    		map.getDirectionPoint(shift, (byte) direction);
    		path.add(startPoint);
    		if(hasCorner) {
    			final Vector4 endPoint = getStartPoint(walls, currentX - shift.x, currentY - shift.y, (byte) ((direction + 2) % 4));
    			final Vector4 cornerPoint = getStartPoint(walls, currentX, currentY, (byte) direction);
    			path.add(endPoint);
    			path.add(cornerPoint);
    		}
    		
    		// The walk ends only when it comes back to the first tile with the first direction, so
    		// a loop that never returns there would not end.
    		currentX += shift.x;
    		currentY += shift.y;
    	}
    	while(currentX != originalX || currentY != originalY || direction != originalDirection);
    	
    	paths.add(path);
    }
    
    public void parse() {
    	final ArrayIntSet walls = new ArrayIntSet();
    	final ArrayIntSet hasParsed = new ArrayIntSet();
    	
    	// keep only wall tiles (0) that touch a non-wall tile
    	for(int y = 0; y < map.height; y++) {
    		for(int x = 0; x < map.width; x++) {
    			if(map.getTile(x, y) == 0) {
    				if(map.getTile(x - 1, y) != 0 || map.getTile(x + 1, y) != 0
    				   || map.getTile(x, y - 1) != 0 || map.getTile(x, y + 1) != 0
    				   || map.getTile(x - 1, y - 1) != 0 || map.getTile(x - 1, y + 1) != 0
    				   || map.getTile(x + 1, y - 1) != 0 || map.getTile(x + 1, y + 1) != 0) {
    					walls.put(toIndex(x, y));
    				}
    			}
    		}
    	}
    	
    	// Each wall tile starts at most one path, because makePath marks every tile it visits in
    	// hasParsed.
    	for(int y = 0; y < map.height; y++) {
    		for(int x = 0; x < map.width; x++) {
    			final int index = toIndex(x, y);
    			if(walls.contains(index) && !hasParsed.contains(index)) {
    				hasParsed.put(index);
    				makePath(walls, hasParsed, x, y);
    			}
    		}
    	}
    }
}
