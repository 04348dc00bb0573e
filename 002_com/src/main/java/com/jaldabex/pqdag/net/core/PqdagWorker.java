package com.jaldabex.pqdag.net.core;

import com.jaldabex.pqdag.conf.Configuration;
import com.jaldabex.pqdag.evaluators.ParallelPlanEvaluator;
import com.jaldabex.pqdag.net.broadcast.BroadcastWorker;
import com.jaldabex.pqdag.net.broadcast.Broadcaster;
import com.jaldabex.pqdag.net.commands.CmdReceiver;
import com.jaldabex.pqdag.net.commands.CmdSender;
import com.jaldabex.pqdag.net.commands.FlowsCmd;
import com.jaldabex.pqdag.net.commands.IdGetCmd;
import com.jaldabex.pqdag.net.file_transfer.FileSender;
import com.jaldabex.pqdag.net.shuffle.ReceiverScheduling;
import com.jaldabex.pqdag.net.shuffle.SenderScheduling;
import com.jaldabex.pqdag.net.shuffle.ShuffleReceiver;
import com.jaldabex.pqdag.net.shuffle.ShuffleSender;
import com.jaldabex.pqdag.net.utils.Utils;
import com.jaldabex.pqdag.operators.DictionaryWrapper;
import com.jaldabex.pqdag.query.Query;
import com.jaldabex.pqdag.structs.DataBase;
import com.jaldabex.pqdag.structs.GradeasID;
import com.dalnonor.interaction.NetBuffer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class PqdagWorker extends PqdagNode{
    private AtomicBoolean isQueryReceived;
    private AtomicBoolean isStartSuperStep;
    private int id;
    private int currentSuperStep;
    private FileSender fileSender;
    private CmdReceiver cmdReceiver;
    private Broadcaster broadcaster;
    private DataBase localDatabase;
    static String databasePath;
    private ParallelPlanEvaluator handler;
    private Query currentQuery;
    private static Configuration conf;
    private TreeMap<Integer,TreeSet<Integer>> workersSegments;
    public PqdagWorker(){
        this.isQueryReceived = new AtomicBoolean(false);
        this.isStartSuperStep = new AtomicBoolean(false);
        this.fileSender = new FileSender();
        this.cmdReceiver = new CmdReceiver(this);
        this.cmdReceiver.start();
        this.workersSegments = new TreeMap<>();
        this.broadcaster = new BroadcastWorker(this);
    }

    public void start() throws FileNotFoundException, IOException{
        localDatabase = new DataBase();
        System.out.println("Load the database "+databasePath);
        localDatabase.loadLocalDataBase(databasePath);
        System.out.println("The Database "+databasePath+" opened successfully");
        CmdSender.send(new IdGetCmd(localDatabase.getHostedSegments()),Configuration.MASTER_ADDR);
        while(true){
            if(isQueryReceived.get()){
                for(int i = 1; i <= currentQuery.getBestPlan().getNbStarQueries(); i++){
                    while (!isStartSuperStep.get()) { }
                    System.out.println("##### 6 - Start super step "+currentSuperStep+" ######");
                    handler.run();
                    this.productIntermediateResults();
                    CmdSender.send(new FlowsCmd(new NetBuffer(id).getShuffleInfos()), Configuration.MASTER_ADDR);
                    isStartSuperStep.set(false);
                }
                isQueryReceived.set(false);
            }
        }
    }
    
    public void startSuperStep(int superStepNumber){
        this.isStartSuperStep.set(true);
        System.out.println("##### 6 - Start super step test");
        this.currentSuperStep = superStepNumber;       
    }
    private void productIntermediateResults() {
        System.out.println("##### 7 - Producting intermediate results.... #####");
        try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        System.out.println("****** Fin producting results *******");
    }

    public void startReceiving(ReceiverScheduling receiverSch) {
    	System.out.println("##### 9 - Start Receiving #####");
    	Utils.executeRunnuble(()->{
    		new ShuffleReceiver(receiverSch).start();
    	});

	}

    public void startSending(SenderScheduling senderSch) {
    	System.out.println("##### 9 - Start Sending #####");
    	Utils.executeRunnuble(()->{
    		new ShuffleSender().start(senderSch);
    	});
	}
    
    public int getId() {
        return id;
    }

    public FileSender getFileSender() {
        return fileSender;
    }

    public Broadcaster getBroadcaster() {
        return broadcaster;
    }

	public CmdReceiver getCmdReceiver() {
		return cmdReceiver;
	}

    public void setId(int id) {
        this.id = id;
        System.out.println("#### 1 - Worker Id :"+id+" ####");
    }
    public void setQuery(Query query) {
        this.currentQuery = query;
        this.isQueryReceived.set(true);
        this.handler = new ParallelPlanEvaluator(conf,query,localDatabase);
        this.handler.addEvent(-1,0);
        this.handler.addEvent(-1,1);
        this.handler.addEvent(-1,2);
        System.out.println("###### 5 - Query received ######");
    }

    public void setWorkersSegments(TreeMap<Integer,TreeSet<Integer>> workersSegments){
        this.workersSegments = workersSegments; 
        System.out.println("##### 2 - Get Segments ####");
    }

    public void addWorkersSegments(int workerId, TreeSet<Integer> content){
        this.workersSegments.put(workerId, content);
        System.out.println("**** Other workers segments added ****");
    }

    
    public static void main(String[] args)  throws FileNotFoundException, IOException{
        PqdagWorker worker = new PqdagWorker();
        if(args.length == 0){
			conf = new Configuration("");
		}else{
			conf = new Configuration(args[0]);
        }
        databasePath = conf.PQDAG_DEFAULT_PATH+"/data/"+conf.DB_DEFAULT;
        worker.start();
    }

    public TreeMap<String, GradeasID> decodeCst(TreeMap<String, TreeSet<Integer>> content) {
        TreeMap<String,GradeasID> dictionary = new TreeMap<>();
        cnstR : for(Map.Entry<String,TreeSet<Integer>> cnstReqst : content.entrySet()){
            String cst_type =  currentQuery.getVarsTypes().get(cnstReqst.getKey());
            Map.Entry<GradeasID,String> mappongStrGid = null;
            boolean found = false;
			if(cst_type.equals("string") ){
				if(found) break;
				for (Integer fragment : cnstReqst.getValue()){
                    mappongStrGid = DictionaryWrapper.getIDs(localDatabase.getDBName(),fragment.toString(),cnstReqst.getKey()).firstEntry();
                    if(mappongStrGid != null){
                        found = true;
                        dictionary.put(cnstReqst.getKey(), mappongStrGid.getKey());
                        continue cnstR;
                    }
                }
			}
		}
		return dictionary;
    }
}
