/*
 * Generic board holding three parallel cell lists (solution, current, initial) and two maps that
 * link a cell index with its row and column. init clears everything and takes the size from the
 * puzzle data; subclasses then fill the lists and call setCellIndex for each cell. The solved
 * count changes only when calculateSolvedCellsCount compares current with solution cell by cell.
 */
package com.valvodex.generic.model;

import com.valvodex.generic.format.GenFormatData;
import com.valvodex.generic.format.GenFormatSave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * A board of cells: the solution, current and initial value of each cell, and the mapping between
 * cell indexes and board positions.
 */
public abstract class GenModelBoard<T> {

    protected ArrayList<T> cellsSolutionArray = new ArrayList<>();
    protected ArrayList<T> cellsCurrentArray = new ArrayList<>();
    protected ArrayList<T> cellsInitialArray = new ArrayList<>();

    private final HashMap<Integer, GenModelPosition> positions = new HashMap<>();
    private final HashMap<Integer, Integer> indexes = new HashMap<>();
    private int rowsCount;
    private int colsCount;
    protected int solvedCellsCount;

    public void init(GenFormatData data, GenFormatSave save) {
        cellsSolutionArray.clear();
        cellsCurrentArray.clear();
        cellsInitialArray.clear();
        positions.clear();
        indexes.clear();
        // colsCount must be set here before any setCellIndex call, since the position key is built
        // from it.
        rowsCount = data != null ? data.getHeight() : 0;
        colsCount = data != null ? data.getWidth() : 0;
        solvedCellsCount = 0;
    }

    public abstract T nullValue();

    public boolean getIsCellSolved(int index) {
        // Objects.equals also counts a cell as solved when both values are null.
        return Objects.equals(getCellCurrent(index), getCellSolution(index));
    }

    public T getCellCurrent(int index) {
        return cellsCurrentArray.get(index);
    }

    public T getCellSolution(int index) {
        return cellsSolutionArray.get(index);
    }

    public void setCellIndex(int index, int row, int col) {
        positions.put(index, new GenModelPosition(row, col));
        // Keys are row-major: on a 6-wide board, row 2 column 3 gives 2 * 6 + 3 = 15.
        indexes.put(row * colsCount + col, index);
    }

    public int getCellIndex(int row, int col) {
        // Unboxing throws NullPointerException for a position that no cell was mapped to.
        return indexes.get(row * colsCount + col);
    }

    public GenModelPosition getCellPosition(int index) {
        return positions.get(index);
    }

    public void calculateSolvedCellsCount() {
        solvedCellsCount = 0;
        for (int index = 0; index < getCellsCount(); index++) {
            if (getIsCellSolved(index)) {
                solvedCellsCount++;
            }
        }
    }

    public int getCellsCount() {
        return cellsCurrentArray.size();
    }

    public int getColsCount() {
        return colsCount;
    }

    public int getRowsCount() {
        return rowsCount;
    }
}
