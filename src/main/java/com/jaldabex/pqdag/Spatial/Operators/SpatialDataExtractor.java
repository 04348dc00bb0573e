package com.jaldabex.pqdag.Spatial.Operators;

import com.jaldabex.pqdag.Spatial.Entities.Bbox;
import com.jaldabex.pqdag.buffers.DataStarBuffer;
import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.operators.SqliteConnectionSinglton;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.LatticeNode;
import com.jaldabex.pqdag.structs.Pair;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/*
 * The first extractor of a star whose head carries an INTERSECTS filter: the heads are the geometries of dic_sp
 * whose box meets the filter's boxes, read (as constants) from the segments that can match the star and whose
 * MBR meets the boxes too. Their geometries are then decoded and tested through the spatial dictionary, as
 * DataStarExtractor.runLocalDicoExtractor does for every spatially filtered variable.
 * */
public class SpatialDataExtractor extends DataStarExtractor {
	private final DataBase db;

	public SpatialDataExtractor(Integer level, DataStarBuffer TSbfr, DataBase dataBase, Query query,
			StarQuery starQuery, boolean isVarMode) {
		// the heads come from dic_sp: always the constant mode
		super(level, TSbfr, dataBase, query, starQuery, false);
		this.db = dataBase;
	}

	@Override
	public void loadDataBase() throws IOException {
		// With no INTERSECTS boxes the query has no WHERE clause, and every dic_sp geometry
		// becomes a head.
		ArrayList<Bbox> boxes = new ArrayList<>();
		if (getStarQuery().getSpatialFilters() != null && getStarQuery().getSpatialFilters().get("INTERSECTS") != null)
			boxes = getStarQuery().getSpatialFilters().get("INTERSECTS");
		TreeSet<GradeasID> heads = getHeads(boxes);
		if (heads.isEmpty())
			return;
		HashMap<Integer, Bbox> mbrs = DataBase.getMbr_of_fgs();
		// Out stars use the forward lattice; the others use the backward one.
		ArrayList<LatticeNode> nodes = getStarQuery().isOut()
				? db.getfLattice().satisfying(getStarQuery().getPredicatesSignature())
				: db.getbLattice().satisfying(getStarQuery().getPredicatesSignature());
		for (LatticeNode node : nodes) {
			for (Integer sg : node.getSegments()) {
				// a segment without a known MBR may hold any geometry
				if (mbrs == null || !mbrs.containsKey(sg) || meetsAll(mbrs.get(sg), boxes))
					addAllSegmentcnst(sg, new TreeSet<>(heads));
			}
		}
	}

	/** the ids of the geometries whose box meets every box */
	private TreeSet<GradeasID> getHeads(ArrayList<Bbox> boxes) throws IOException {
		String query = "SELECT sid FROM dic_sp";
		String sep = " WHERE ";
		for (Bbox b : boxes) {
			query += sep + "xmin <= " + b.getXmax() + " AND xmax >= " + b.getXmin() + " AND ymin <= " + b.getYmax()
					+ " AND ymax >= " + b.getYmin();
			sep = " AND ";
		}
		TreeSet<GradeasID> heads = new TreeSet<>();
		Statement stmt = SqliteConnectionSinglton.getConnectionToDb(DataBase.getDBName(), "sp");
		if (stmt == null)
			throw new IOException("cannot open " + DataBase.getDBName() + "/dic_sp");
		try (ResultSet rs = stmt.executeQuery(query + ";")) {
			while (rs.next())
				heads.add(new GradeasID(rs.getLong("sid"), 0, 0));
		} catch (SQLException e) {
			throw new IOException(e);
		}
		return heads;
	}

	private static boolean meetsAll(Bbox mbr, ArrayList<Bbox> boxes) {
		for (Bbox b : boxes)
			if (!mbr.intersects(b))
				return false;
		return true;
	}

	@Override
	protected void extractNext() {
		// Taken before the scan; the identity check below tells whether super moved past this
		// entry.
		Pair<Integer, TreeSet<GradeasID>> entry = neededStars.getFirst();
		super.extractNext();
		// the scan ended before the buffer filled: the heads it did not find are not in this segment
		if (TSbfr.canAdd() && !neededStars.isEmpty() && neededStars.getFirst() == entry)
			for (GradeasID head : new ArrayList<>(entry.getU()))
				removeId(entry.getT(), head);
	}
}
