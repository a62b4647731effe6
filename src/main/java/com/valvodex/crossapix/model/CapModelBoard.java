/*
 * Builds the board state from parsed puzzle data and a save. init resets the maps and then calls
 * initCells, which fills width × height cells with -1 and paints solution colors from the data
 * regions. It then paints current colors from the save regions, or from the data regions when the
 * save is marked solved. Along the way it maps each solution cell to its region id and keeps
 * region id to block maps for the solution and the current state.
 */
package com.valvodex.crossapix.model;

import com.valvodex.crossapix.format.CapFormatBlock;
import com.valvodex.crossapix.format.CapFormatData;
import com.valvodex.crossapix.format.CapFormatSave;
import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;
import com.valvodex.generic.model.GenModelBoard;

import java.util.ArrayList;
import java.util.HashMap;

public class CapModelBoard extends GenModelBoard<Integer> {

    /**
     * Cell index to the id of the solution region covering it.
     */
    private HashMap<Integer, Integer> regionsMap;
    private HashMap<Integer, CapFormatBlock> solutionRegions;
    /**
     * Holds copies, so changing a current region never alters the parsed blocks.
     */
    private HashMap<Integer, CapFormatBlock> currentRegions;

    @Override
    public void init(GenFormatData data, GenFormatSave save) {
        super.init(data, save);
        regionsMap = new HashMap<>();
        solutionRegions = new HashMap<>();
        currentRegions = new HashMap<>();
        initCells(data, save);
    }

    // Cells
    @Override
    public Integer nullValue() {
        return -1;
    }

    @Override
    public boolean getIsCellSolved(int cartIndex) {
        // && binds before ||: an empty current cell whose solution color is 0 counts as solved;
        // otherwise the superclass decides.
        return getCellCurrent(cartIndex) == nullValue() && getCellSolution(cartIndex) == 0 || super.getIsCellSolved(cartIndex);
    }

    private void initCells(GenFormatData data, GenFormatSave save) {
        CapFormatData capData = (CapFormatData) data;
        CapFormatSave capSave = (CapFormatSave) save;

        // With either input missing, the arrays stay empty and the maps stay cleared.
        if ((capData == null) || (capSave == null)) {
            return;
        }

        // Init arrays
        int indexCounter = 0;
        // Row-major order: with width 5, the cell at y=1, x=2 gets index 1×5+2 = 7.
        for (int indY = 0; indY < capData.getHeight(); indY++) {
            for (int indX = 0; indX < capData.getWidth(); indX++) {
                cellsSolutionArray.add(nullValue());
                cellsCurrentArray.add(nullValue());
                cellsInitialArray.add(nullValue());

                setCellIndex(indexCounter, indY, indX);

                indexCounter++;
            }
        }

        // Solution regions
        regionsMap.clear();
        solutionRegions.clear();
        for (CapFormatBlock block : capData.getRegions()) {
            if (block != null) {
                // Coordinates are read as x,y pairs; the size-1 bound drops a trailing odd value,
                // so [3,4,5] gives only (3,4).
                for (int i = 0; i < block.getCellsCoordinates().size() - 1; i += 2) {
                    int xInd = block.getCellsCoordinates().get(i);
                    int yInd = block.getCellsCoordinates().get(i + 1);

                    int cartInd = getCellIndex(yInd, xInd);

                    cellsSolutionArray.set(cartInd, block.getColorId());
                    // When blocks overlap, the later block overwrites both the cell's color and
                    // its region.
                    regionsMap.put(cartInd, block.getRegionId());
                }

                // Blocks with the same region id keep only the last one in the map.
                solutionRegions.put(block.getRegionId(), block);
            }
        }

        // Current state
        ArrayList<CapFormatBlock> currentRegionsList = capSave.isSolved() ? capData.getRegions() : capSave.getRegions();
        currentRegions.clear();
        for (CapFormatBlock block : currentRegionsList) {
            if (block != null) {
                for (int i = 0; i < block.getCellsCoordinates().size() - 1; i += 2) {
                    int xInd = block.getCellsCoordinates().get(i);
                    int yInd = block.getCellsCoordinates().get(i + 1);

                    int cartInd = getCellIndex(yInd, xInd);

                    cellsCurrentArray.set(cartInd, block.getColorId());
                }

                // Copied because, for a solved save, these are the same objects stored in
                // solutionRegions.
                currentRegions.put(block.getRegionId(), block.copy());
            }
        }

        // Runs after both arrays are filled, since it compares current against solution.
        calculateSolvedCellsCount();
    }
}
