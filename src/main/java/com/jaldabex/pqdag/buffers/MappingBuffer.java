/*
 * Buffers hyperedges for one level of a star-query execution plan, grouped by segment id and then
 * by GradeasID, and spills them to a temporary file "res<storeId>.txt" that is read back through a
 * file channel. gen_candidates_for_nextHead links new edges to their parent and passes each to
 * add, which keeps edges whose segment the store hosts and forwards the rest to the NetBuffer.
 * poll and getNextElement remove edges in key order; when memory is empty, remplitMemory refills
 * it through pollHyperEdgeFromDisk and deserialize, which decode a group header followed by its
 * edges. size counts only in-memory edges and is adjusted on every insertion and removal, while
 * heNumberInDisk counts edges still waiting in the file.
 */
package com.jaldabex.pqdag.buffers;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.operators.DataExtractor;
import com.jaldabex.pqdag.operators.DataStarExtractor;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.query.StarQuery;
import com.jaldabex.pqdag.structs.CompKeySgGd;
import com.jaldabex.pqdag.structs.CompositeKey;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.ExecutionPlan;
import com.jaldabex.pqdag.structs.GradeasID;
import com.jaldabex.pqdag.structs.HyperEdge;
import com.jaldabex.pqdag.structs.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The outer key is a segment id and the inner key a GradeasID; being TreeMaps, firstEntry always
 * yields the smallest segment and, within it, the smallest GradeasID, with edges ordered by
 * HyperEdge's own comparison.
 */
public class MappingBuffer
		extends TreeMap<Integer, TreeMap<GradeasID, TreeSet<HyperEdge>>>
		implements ProcessingBuffer {

	/**
	 * Per-segment count of edges accepted locally by add; this class only ever increments it.
	 */
	TreeMap<Integer, Integer> neededSgs = new TreeMap<Integer, Integer>();

	/**
	 * Segment and GradeasID of the group being read from disk, reused for every edge of that group
	 * until its count runs out.
	 */
	private CompKeySgGd currentCompKeySgGd;

	/**
	 * Edges already decoded from disk, by id; deserialize reads it for back-references and records
	 * each new edge, so it must be set through setHeAlreadySerialized before any disk read.
	 */
	private Map<Integer, HyperEdge> heAlreadySerialized;

	/**
	 * Capacity in edges; a limit of 100 makes is_Processable true from 70 edges (partProcess) and
	 * lets can_Add accept up to 99 (MaxAllocation 1).
	 */
	Integer limit = 0;
	float partProcess = 0.7f;
	float MaxAllocation = 1f;
	int size=0;

	int current_tmpFile_Id = 1; // used for files

	private Query query;
	private ExecutionPlan plan;
	private int level;
	private NetBuffer netBuffer;
	private HashSet<Integer> acceptedSegments;
	private DataExtractor store;

	private DataBase database;

	private FileOutputStream out;

	private FileChannel writer;

	private FileInputStream in;

	private FileChannel reader;

	/**
	 * True while edges of the current disk group remain to be read, so the next poll skips the
	 * header.
	 */
	private boolean isGrpRead = false; // if we are reading group ID or not

	private boolean isHeadWrited = false;

	/**
	 * Edges still to be read from the current disk group.
	 */
	private int currentHeNumber = 0;

	/**
	 * Edges written to the file but not yet reloaded; raised through incrementHeNumberInDisk,
	 * lowered by remplitMemory, and counted by isProcessable.
	 */
	private int heNumberInDisk = 0;

	public synchronized void incrementHeNumberInDisk(int value) {
		this.heNumberInDisk += value;
	}

	public int getHeNumberInDisk() {
		return heNumberInDisk;
	}

	public void setHeadWrited(boolean isHeadWrited) {
		// Passing true moves the reader four bytes past its current position, so each call with
		// true skips another four bytes.
		try {
			if (isHeadWrited == true)
				this.reader.position(this.reader.position() + 4);
			this.isHeadWrited = isHeadWrited;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isHeadWrited() {
		return isHeadWrited;
	}

	@Override
	public DataExtractor getStore() {
		return store;
	}

	/**
	 * @param store
	 *            the store to set
	 */
	public void setStore(DataStarExtractor store) {
		this.store = store;
	}

	/**
	 * Same test as is_Full, but synchronized and returning a primitive.
	 */
	public synchronized boolean isFull() {
		if (size >= limit)
			return true;
		else
			return false;
	}

	public void addNeededSg(Integer sg) {
		// A segment's first edge starts its count at 1.
		if (!neededSgs.containsKey(sg)) {
			neededSgs.put(sg, 1);
		} else {
			neededSgs.put(sg, neededSgs.get(sg) + 1);
		}
	}

	public void afficher_neededSegments() {
		for (Map.Entry<Integer, Integer> x : neededSgs.entrySet()) {
			System.out.println(x.getKey() + " " + x.getValue());
		}
	}

	/**
	 * Maps each edge id to its (segment, GradeasID) location so deleteHyperEdge can find it
	 * without scanning; add and addFromAnotherBfr fill it.
	 */
	private TreeMap<Integer, Pair<Integer, GradeasID>> hyperEdges; // to store
																	// hyperEdge
																	// ids

	@Override
	public TreeMap<Integer,Pair<Integer,GradeasID>> getHyperEdges(){
		return hyperEdges;
	}

	public void setHyperEdges(TreeMap<Integer, Pair<Integer, GradeasID>> hyperEdges) {
		this.hyperEdges = hyperEdges;
	}

	public MappingBuffer(int limit, int level, Query query, ExecutionPlan plan, NetBuffer netBuffer,
			DataExtractor store) {
		super();
		this.limit = limit;
		this.level = level;
		this.query = query;
		this.plan = plan;
		this.netBuffer = netBuffer;
		this.store = store;
		hyperEdges = new TreeMap<Integer, Pair<Integer, GradeasID>>();
		// Opens the temporary file at once, using store.getId() for its name, so store must be
		// non-null.
		initWR();

	}

	/**
	 * Create the temporary file and its reader and writer channels
	 */
	private void initWR() {

		// Opening a FileOutputStream truncates any earlier file for this store id; both channels
		// share the file, and the reader starts at offset 0 and reads what the writer appends.
		try {
			File file = new File("res" + this.getStore().getId() + ".txt");
			file.createNewFile();
			out = new FileOutputStream(file);
			writer = this.out.getChannel();

			in = new FileInputStream(file);
			reader = in.getChannel();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteHyperEdge(Integer id) {
		Pair<Integer, GradeasID> p = this.hyperEdges.get(id);
		// Null means the id is not in the location map, whether it was already removed or never
		// added locally.
		if (p == null)
			return; // He is already treated
		// The probe carries only the id, so the TreeSet removal matches whatever HyperEdge's
		// ordering compares.
		HyperEdge HE = new HyperEdge();
		HE.setId(id);
		this.get(p.getT()).get(p.getU()).remove(HE);
		// Empty sets and maps are pruned so poll can call first() without checking for empty
		// containers.
		if (this.get(p.getT()).get(p.getU()).size() == 0) {
			this.get(p.getT()).remove(p.getU());

		}
		if (this.get(p.getT()).size() == 0)
			this.remove(p.getT());
		this.size--;
		this.hyperEdges.remove(id);

	}

	Boolean is_Full()
	{
		if(size >=limit)
			return true;
		else
			return false;
	}

	@SuppressWarnings("unchecked")
	public void load_From_File(String fileName ) throws IOException, ClassNotFoundException
	{
		FileInputStream f_in =  new FileInputStream(fileName);

		ObjectInputStream obj_in
				= new ObjectInputStream (f_in);
		// putAll replaces any existing segment entry wholesale; size and hyperEdges are not
		// updated by the load.
		this.putAll((TreeMap<Integer, TreeMap<GradeasID, TreeSet<HyperEdge>>>) obj_in.readObject());
		f_in.close();
	}

	@SuppressWarnings("unchecked")
	public void store_Into_File(String fileName) throws IOException
	{
		FileOutputStream f_out =new FileOutputStream(fileName);
		ObjectOutputStream obj_out = new ObjectOutputStream (f_out);
		// Writes this map with Java serialization, then empties memory and resets size; hyperEdges
		// is left unchanged.
		obj_out.writeObject ( this);
		obj_out.flush();
		this.clear();
		this.size = 0;
		f_out.flush();
		f_out.close();
		current_tmpFile_Id++;
	}

	/**
	 * read one hyperEdge from file together with its segment and group ID
	 */
	public synchronized Pair<Integer, Pair<GradeasID, HyperEdge>> pollHyperEdgeFromDisk() {
		try {

			// Each group on disk is a 12-byte header (edge count, segment id, GradeasID size),
			// then the GradeasID body, then its edges; with a count of 3, the first call reads the
			// header and three calls return edges sharing that segment and GradeasID.
			if (this.reader.position() >= this.reader.size()) {
				return null;
			}
			// read group
			if (!this.isGrpRead) {

				// read groupe ID
				ByteBuffer buffer = ByteBuffer.allocateDirect(12);
				this.reader.read(buffer);
				buffer.flip();
				this.currentHeNumber = buffer.getInt();
				int sgId = buffer.getInt();
				int gradeasSize = buffer.getInt();
				// read GradeasID
				buffer = ByteBuffer.allocateDirect(gradeasSize - 4);
				this.reader.read(buffer);
				buffer.flip();
				GradeasID gradeasID = deserializeGradeasId(buffer);
				this.currentCompKeySgGd = new CompKeySgGd(sgId, gradeasID);
				this.isGrpRead = true;
			}

			// read one hyperEdge
			this.currentHeNumber--;
			if (this.currentHeNumber == 0) {
				this.isGrpRead = false;
			}

			return new Pair<Integer, Pair<GradeasID, HyperEdge>>(this.currentCompKeySgGd.getSgId(),
					new Pair<GradeasID, HyperEdge>(this.currentCompKeySgGd.getGradeasID(), this.deserialize()));

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns null at end of file or when reading fails.
		return null;
	}

	public void add(Integer sg, GradeasID nextDS, HyperEdge he) {
		// Only segments hosted by this store are kept; others go to the receiver that the database
		// assigns, so setDataBase must be called before any non-local edge arrives. No capacity
		// check is made here.
		if (this.store.hosts(sg))
		{
			this.addNeededSg(sg);
			if (this.containsKey(sg)) {
				if (this.get(sg).containsKey(nextDS))
					this.get(sg).get(nextDS).add(he);
				else {
					TreeSet<HyperEdge> edges = new TreeSet<HyperEdge>();
					edges.add(he);
					this.get(sg).put(nextDS, edges);
				}
			} else { // add new sg to the array
				TreeSet<HyperEdge> edges = new TreeSet<HyperEdge>();
				edges.add(he);
				TreeMap<GradeasID, TreeSet<HyperEdge>> idEdges = new TreeMap<GradeasID, TreeSet<HyperEdge>>();
				idEdges.put(nextDS, edges);
				this.put(sg, idEdges);
			}

			this.addhyperEdgeIDs(he.getId(), sg, nextDS);
			// Registers the segment and GradeasID with the store, as well as placing the edge in
			// the buffer.
			this.store.addSegmentcnst(sg, nextDS);

			this.size++;
		} else {
			int receiverId = database.getReceiverId(sg);
			netBuffer.add(receiverId, this.getStore().getId(), sg, nextDS, he);

		}
	}

	private void addhyperEdgeIDs(Integer hyperEdge, Integer sg, GradeasID nextDS) {
		// A repeated id overwrites its earlier location.
		this.hyperEdges.put(hyperEdge, new Pair<Integer, GradeasID>(sg, nextDS));

	}

	@Override
	public Boolean can_Add() {
		if(size<limit*MaxAllocation)
			return true;
		return false;
	}

	@Override
	public boolean isProcessable() {
		// Counts edges still on disk too: with limit 100, size 40 and 30 on disk, newPart is 0.7
		// and the buffer is processable; with limit 0, an empty buffer gives NaN and returns
		// false.
		float part = (float) this.size / this.limit;
		float newPart = (float) (this.size + heNumberInDisk) / this.limit;
		if (newPart >= partProcess) {
			return true;
		} else {

			return false;
		}

	}

	@Override
	public Pair<Integer, Pair<GradeasID, HyperEdge>> poll() {
		if (this.size == 0) {
			try {
				// At end of file, the disk state is reset and the file recreated before returning
				// null; otherwise memory is refilled first.
				if (this.reader.position() >= this.reader.size()) {
					releaseRessource();
					return null;
				}
				remplitMemory();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Takes the first edge of the smallest GradeasID in the smallest segment, then prunes
		// emptied containers as deleteHyperEdge does.
		Integer sg = this.firstEntry().getKey();
		GradeasID nextHead = this.firstEntry().getValue().firstEntry().getKey();
		HyperEdge he = this.firstEntry().getValue().firstEntry().getValue().first();
		this.firstEntry().getValue().firstEntry().getValue().remove(he);

		if (this.get(sg).get(nextHead).size() == 0) {

			this.get(sg).remove(nextHead);

		}

		if (this.get(sg).size() == 0)
			this.remove(sg);
		Pair<Integer, Pair<GradeasID, HyperEdge>> p = new Pair<Integer, Pair<GradeasID, HyperEdge>>();
		Pair<GradeasID, HyperEdge> pp = new Pair<GradeasID, HyperEdge>();
		pp.setT(nextHead);
		pp.setU(he);

		p.setT(sg);
		p.setU(pp);

		this.size--;

		return p;
	}

	@Override
	public void addAll(ArrayList<HyperEdge> objctList) {
	}

	public GradeasID get_node_mapping(String var,HyperEdge he,int level)
	{
		HyperEdge TmpEdge=he;
		// findLevelHyperEdge gives the level where var is bound and its index in that edge's
		// mappings; from level 3 with var bound at level 1, index 2, the loop steps back two
		// predecessors and returns mapping 2.
		Pair<Integer,Integer> neededlevel=plan.findLevelHyperEdge(var);
		for(int i=level;i>neededlevel.getT();i--)
		{
			if(TmpEdge!=null)
				TmpEdge=TmpEdge.getPredecessor();
		}
		if(TmpEdge!=null)
			return TmpEdge.getMappings().get(neededlevel.getU());
		return null;
	}

	private void gen_candidates_for_nextHead(HyperEdge he, ArrayList<HyperEdge> res) {
		// Stays -1 when the next head is not a plan variable, in which case it is a constant taken
		// from query.getConsts().
		int instanciateLevel = -1;
		String NextHead = null;
		boolean Isout = false;

		// The head and direction come from the star query one level ahead, because these edges
		// feed that level.
		NextHead = this.plan.getStarQueriesLevels().get(level + 1).getHead();
		Isout = this.plan.getStarQueriesLevels().get(level + 1).isOut();
		if (this.plan.getVariables().containsKey(NextHead))
			instanciateLevel = this.plan.findLevelHyperEdge(NextHead).getT();

		for (HyperEdge h : res) {

			if (he != null) {
				// Each new edge is linked to its parent in both directions before routing, so
				// get_node_mapping can walk predecessors.
				he.addSuccessor(h);
				h.setPredecessor(he);
			}
			if (instanciateLevel == -1) { // The head is instancied

				Integer sg;
				GradeasID TmpID = this.query.getConsts().get(NextHead);

				// The out segment is used for outgoing star queries and the in segment otherwise.
				if (Isout)
					sg = TmpID.get_out_sg();
				else
					sg = TmpID.get_in_sg();
				// The assigned segment with gradeas is sg
				if (sg != 0 && ((Configuration.isCentralized && acceptedSegments.contains(sg))
						|| !Configuration.isCentralized)

				) {

					add(sg, TmpID, h);
				}

			} else {
				GradeasID node = get_node_mapping(NextHead, h, level);
				Integer sg = null; // The assigned segment with gradeas is sg

				if (Isout)
					sg = node.get_out_sg();
				else
					sg = node.get_in_sg();

				// Segment 0 is never added; in centralized mode the segment must also be in
				// acceptedSegments, which must have been set.
				if (sg != 0 && ((Configuration.isCentralized && acceptedSegments.contains(sg))
						|| !Configuration.isCentralized)) {

					add(sg, node, h);

				}
			}

		}

	}

	@Override
	public void addAll(HyperEdge hEdge, ArrayList<HyperEdge> hEdges) {
		gen_candidates_for_nextHead(hEdge, hEdges);
	}

	@Override
	public Pair<Integer, Pair<GradeasID, HyperEdge>> getNextElement(Integer sg, GradeasID head) {
		Pair<Integer,Pair<GradeasID,HyperEdge>> output=null;
		// Removes the first edge under exactly this segment and GradeasID; unlike poll it never
		// refills from disk and leaves hyperEdges as it is.
		if(this.containsKey(sg) && this.get(sg).containsKey(head) && this.get(sg).get(head).size()>0 ) {
			HyperEdge hyperEdge=this.get(sg).get(head).first();
			size--;
			Pair<GradeasID, HyperEdge> gidHyperEdge = new Pair<GradeasID, HyperEdge>(head, hyperEdge);
			output = new Pair<Integer, Pair<GradeasID, HyperEdge>>(sg, gidHyperEdge);
			 this.get(sg).get(head).remove(this.get(sg).get(head).first());
			if (this.get(sg).get(head).size() == 0)
				this.get(sg).remove(head);
			if (this.get(sg).size() == 0)
				this.remove(sg);
			return output;
		}else
			return null;
	}

	@Override
	public int getSize() {
		return this.size;
	}

	@Override
	public boolean contains(Integer sg, GradeasID head) {
		// Keys are checked only; since empty containers are pruned, a present pair holds at least
		// one edge.
		if (!this.containsKey(sg))
			return false;

		if (!this.get(sg).containsKey(head))
			return false;

		return true;
	}

	@Override
	public void addFromAnotherBfr(TreeMap<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>> bfrToSave) {
		for (Map.Entry<Integer, TreeMap<GradeasID, ArrayList<HyperEdge>>> x : bfrToSave.entrySet()) {
			// Merges lists into sorted sets and records locations, but skips the hosting check,
			// addNeededSg and store.addSegmentcnst that add performs.
			if (!this.containsKey(x.getKey()))
				this.put(x.getKey(), new TreeMap<GradeasID, TreeSet<HyperEdge>>());
			for (Map.Entry<GradeasID, ArrayList<HyperEdge>> y : x.getValue().entrySet()) {
				if (!this.get(x.getKey()).containsKey(y.getKey()))
					this.get(x.getKey()).put(y.getKey(), new TreeSet<HyperEdge>());
				this.get(x.getKey()).get(y.getKey()).addAll(y.getValue());
				for (HyperEdge he : y.getValue())
					this.addhyperEdgeIDs(he.getId(), x.getKey(), y.getKey());
				this.size += y.getValue().size();

			}

		}

	}

	@Override
	public void addKey(Pair<CompositeKey, ArrayList> apply_agg) {

	}

	@Override
	public void addSortKey(Pair<CompositeKey, CompositeKey> p) {

	}

	@Override
	public TreeSet<HyperEdge> getEntrySet() {
		return null;
	}

	@Override
	public TreeSet<HyperEdge> getPendingEdges() {
		return null;
	}

	@Override
	public char getType() {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		// Has a side effect: with memory empty and unread data in the file, it refills memory
		// before returning false; it does not reset anything at end of file.
		if (size == 0) {
			try {
				if (this.reader.position() >= this.reader.size()) {
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			remplitMemory();
			return false;
		} else
			return false;
	}

	public synchronized void remplitMemory() {
		try {
			int i = 0;
			// Reloads at most limit edges per call; each goes through add, so an edge whose
			// segment is no longer hosted is forwarded to the NetBuffer rather than kept.
			while (this.reader.position() < this.reader.size() && i < limit) {
				Pair<Integer, Pair<GradeasID, HyperEdge>> pair = this.pollHyperEdgeFromDisk();
				this.add(pair.getT(), pair.getU().getT(), pair.getU().getU());
				this.heNumberInDisk--;
				i++;

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @return the HyperEdges already deserialized, by id
	 */
	public Map<Integer, HyperEdge> getAlreadyHe() {
		return heAlreadySerialized;
	}

	/**
	 * deserialize one hyperEdge from the reader channel
	 * 
	 * @return the hyperEdge, or null on read error
	 */
	public HyperEdge deserialize() {
		try {
			HyperEdge hyperEdge;
			/**
			 * We read 1 byte to check if this HE exist or no. -1 : it exists, we need to
			 * read its id to retrieve it from memory; otherwise we read it from disk
			 */
			ByteBuffer buffer = ByteBuffer.allocateDirect(1);
			this.reader.read(buffer);
			buffer.flip();
			int firstByte = buffer.get();
			boolean exist = (firstByte == -1);
			if (exist) {
				buffer = ByteBuffer.allocateDirect(4);
				this.reader.read(buffer);
				buffer.flip();
				return (this.heAlreadySerialized.get(buffer.getInt()));
			} else {
				hyperEdge = new HyperEdge();
				// Read the other info

				// read headerInfo
				buffer = ByteBuffer.allocateDirect(20);
				this.reader.read(buffer);
				buffer.flip();
				buffer.getInt();
				// read hyperEdgeId
				int id = buffer.getInt();
				int seg = buffer.getInt();
				int mappingsSize = buffer.getInt();
				int nbrGrades = buffer.getInt();
				// read GradeasIDs
				buffer = ByteBuffer.allocateDirect(mappingsSize + 1);
				this.reader.read(buffer);
				buffer.flip();
				List<GradeasID> mapps = new ArrayList<>();
				for (int i = 0; i < nbrGrades; i++) {
					// Each mapping is an ignored int, inSg, outSg and a two-byte type char, then a
					// value whose width depends on the type.
					buffer.getInt();
					int inSg = buffer.getInt();
					int outSg = buffer.getInt();
					char type = buffer.getChar();
					int toRead;
					Object value = null;
					String assocValue = null;

					// Read gradeasID and set value

					switch (type) {
					case 's':
						value = buffer.getLong();
						// read associated value size
						toRead = buffer.getInt();
						if (toRead != 0) {
							// read associated value
							byte[] valBytes = new byte[toRead];
							buffer.get(valBytes);
							// Decoded with the platform's default charset.
							assocValue = new String(valBytes);
						}
						break;
					case 'S':
						value = buffer.getShort();
						break;
					case 'i':
						value = buffer.getInt();
						break;
					case 'l':
						value = buffer.getLong();
						break;
					case 'f':
						value = buffer.getFloat();
						break;
					case 'd':
						value = buffer.getDouble();
						break;
					}

					GradeasID gradeasID = new GradeasID(value.toString(), inSg, outSg, type);
					if (assocValue != null)
						gradeasID.set_String_ID_Value(assocValue);
					mapps.add(gradeasID);
				}

				hyperEdge.setId(id);
				hyperEdge.setMappings((ArrayList) mapps);
				hyperEdge.setSg(seg);

				byte suiteInfo = buffer.get();
				// A flag of 1 means the predecessor's record follows inline and is decoded
				// recursively first; 0 means no predecessor; -1 means a 4-byte id of an edge
				// already decoded.
				if (suiteInfo == 1) { // predecessor existe
					hyperEdge.setPredecessor(this.deserialize());
				} else if (suiteInfo == 0) { // predecessor est null
					hyperEdge.setPredecessor(null);
				} else if (suiteInfo == -1) {
					buffer = ByteBuffer.allocateDirect(4);
					this.reader.read(buffer);
					buffer.flip();
					hyperEdge.setPredecessor(this.heAlreadySerialized.get(buffer.getInt()));
				}

				// Recorded after its predecessor, so later back-references to either id resolve.
				heAlreadySerialized.put(id, hyperEdge);

				return hyperEdge;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public void setHeAlreadySerialized(Map<Integer, HyperEdge> heAlreadySerialized) {
		this.heAlreadySerialized = heAlreadySerialized;
	}

	/**
	 * deserialize groupe ID When the Groupe ID is read, all hyperEdges are read
	 * 
	 * @param buffer
	 * @return
	 */
	public GradeasID deserializeGradeasId(ByteBuffer buffer) {
		// Same layout as a mapping entry in deserialize, without the leading int.
		int inSg = buffer.getInt();
		int outSg = buffer.getInt();
		char type = buffer.getChar();
		int toRead;
		Object value = null;
		String assocValue = null;

		// Read gradeasID and set value

		switch (type) {
		case 's':
			value = buffer.getLong();
			// read associated value size
			toRead = buffer.getInt();
			if (toRead != 0) {
				// read associated value
				byte[] valBytes = new byte[toRead];
				buffer.get(valBytes);
				assocValue = new String(valBytes);
			}
			break;
		case 'S':
			value = buffer.getShort();
			break;
		case 'i':
			value = buffer.getInt();
			break;
		case 'l':
			value = buffer.getLong();
			break;
		case 'f':
			value = buffer.getFloat();
			break;
		case 'd':
			value = buffer.getDouble();
			break;
		}

		GradeasID gradeasID = new GradeasID(value.toString(), inSg, outSg, type);
		if (assocValue != null)
			gradeasID.set_String_ID_Value(assocValue);
		return gradeasID;

	}

	public FileChannel getChannel() {
		return writer;
	}

	public void releaseRessource() {
		// Clears all disk-reading state, deletes the file and reopens it empty through initWR;
		// heAlreadySerialized becomes null and must be set again before the next disk read.
		this.currentCompKeySgGd = null;
		this.heAlreadySerialized = null;
		this.size = 0;
		this.isGrpRead = false;
		this.isHeadWrited = false;
		this.currentHeNumber = 0;
		this.heNumberInDisk = 0;
		File file = new File("res" + this.getStore().getId() + ".txt");
		file.delete();
		this.initWR();
	}

	@Override
	public void setAcceptedSegments(HashSet<Integer> acceptedSegments) {
		this.acceptedSegments = acceptedSegments;
	}

	@Override
	public void setAcceptedSegments(TreeSet<Integer> acceptedSegments) {
		// The sorted set is copied into a HashSet for membership checks.
		this.acceptedSegments = new HashSet<Integer>(acceptedSegments);
	}

	@Override
	public void setDataBase(DataBase dataBase) {
		this.database = dataBase;

	}

	@Override
	public boolean is_Processable() {
		// Memory only: with limit 10, size 7 gives 0.7, which reaches partProcess.
		float part= (float)size/(float)limit;
		if(part>=partProcess)
			return true;
		else
			return false;
	}

}
