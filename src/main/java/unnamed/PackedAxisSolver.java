/*
 * Construction buckets the arcs by start vertex, for vertices 0 through axis.h(), using a two-pass
 * counting sort. Callers then call visit on vertices, and every call shares the state array and
 * the cursor that writes into ordered.
 */
package unnamed;

import androidx.gridlayout.widget.GridLayout;

import java.util.Arrays;

/**
 * Orders the given arcs topologically: arcs are grouped by their start vertex and collected
 * depth-first into {@link #ordered}, filled from the end.
 */
public class PackedAxisSolver {

  public final GridLayout.k axis;
  public final GridLayout.i[] arcs;
  public GridLayout.i[] ordered;
  public int cursor;

  public GridLayout.i[][] groups;
  public int[] state;

  public PackedAxisSolver(GridLayout.k axis, GridLayout.i[] arcs) {
    this.axis = axis;
    this.arcs = arcs;
    ordered = new GridLayout.i[arcs.length];
    // The cursor starts at the last slot and moves down, so an arc is stored only after every arc
    // reachable from its end vertex.
    cursor = arcs.length - 1;

    int axisMax = axis.h();

    int size = axisMax + 1;
    GridLayout.i[][] grouped = new GridLayout.i[size][];
    int[] sizes = new int[size];
    for (GridLayout.i arc : arcs) {
      int key = arc.a.a;
      sizes[key] += 1;
    }
    for (int index = 0; index < size; index++) {
      grouped[index] = new GridLayout.i[sizes[index]];
    }

    // The counts are reset and reused as write positions for each group. For example, start
    // vertices 0, 1, 0 give sizes [2, 1], then fill grouped[0][0], grouped[1][0] and
    // grouped[0][1].
    Arrays.fill(sizes, 0);
    for (GridLayout.i arc : arcs) {
      int key = arc.a.a;
      GridLayout.i[] group = grouped[key];
      group[sizes[key]++] = arc;
    }
    groups = grouped;
    state = new int[this.axis.h() + 1];
  }

  // state: 0 = not visited, 1 = being visited, 2 = done
  public void visit(int vertex) {
    int[] state = this.state;
    // A vertex that is in progress or finished is skipped, so each group, and therefore each arc,
    // is written at most once.
    if (state[vertex] == 0) {
      state[vertex] = 1;
      for (GridLayout.i arc : groups[vertex]) {
        visit(arc.a.b);
        ordered[cursor--] = arc;
      }
      this.state[vertex] = 2;
    }
  }
}
