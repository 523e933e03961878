package com.quanetra.tweener;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.Fcml;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.IOUtils;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ThreadUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The job of the evaluator class is to, in a threaded process, update every Tween object that has been 
 * added to it's internal list.
 *
 * The addTweenerObject method adds a new Tween object to the list of tweens that are executed,
 * and starts the thread if it is not running.
 * 
 * The thread executes the tween that is due next and then waits until the next one is due.
 * 
 */
public class TweenerExecutor {

	private final Logger logger = LoggerFactory.getLogger(TweenerExecutor.class);
	private ClientPipe pipe;

	private final Object LOCK = new Object();

	//algorithm
	private static final  int ALGORITHM_COUNTDOWN_ID	    	= 0;
	private static final  int ALGORITHM_LINEAR_ID 				= 1;
	private static final  int ALGORITHM_TIMER_ID 				= 2;

	private static final String ALGORITHM_COUNTDOWN  =   "countdown";
	private static final String ALGORITHM_LINEAR = "linear";
	public static final String ALGORITHM_TIMER = "timer";

	public static final long TICK_DEFAULT = 1000L;
	public static final int STRIDE_DEFAULT =1;

	// Properties
	public static final String TICK       = "tick";
	public static final String STRIDE     = "stride";
	public static final String ALGORITHM = "algorithm";
	public static final String BEGIN = "begin";
	public static final String END = "end";
	public static final String STEPS = "steps";
	public static final String STEP = "step";
	public static final String GROUP = "group";
	private static final String ATTRIBUTE = "attribute";
	private static final String SET = "set";
	private static final String SCRIPT = "script";
	private static final String DOT_SEP = ".";
	public static final String RENDER = "render";
	
	private boolean isThreadRunning;
	
	// map holding object id and it's evaluator
	private Map commandExecutorStore = new HashMap();
	private ObjectRunner runner;
	
    public void addTweenerObject(FluidObject fluidObject) {	
	   if(fluidObject!=null &&  !commandExecutorStore.containsKey(fluidObject.getId().getObject())){
	    synchronized(commandExecutorStore) {
		  commandExecutorStore.put(fluidObject.getId().getObject(), new CommandExecutorClass(fluidObject));
	    }
	    if(!isThreadRunning) {
	    	runner = new ObjectRunner();
	    	isThreadRunning=true;	    	
			ThreadUtils.run(runner, TweenerExecutor.class.getSimpleName());			
	    } else {
	    	// the runner may be waiting for a tween that is due later than this one
	    	synchronized (LOCK) {
	    		LOCK.notify();
	    	}
	    }
	   }
	}

	/**
     * Remove a group of tweener objects from the map.
     * It does not use the objectId to find the matching Object to remove. Instead, the
     * group attribute is used.
     *
     * @param fluidObject The fluidObject is a MethodId object, not an ObjectId object
     */
	public void removeTweenerObjects(FluidObject fluidObject) {

		String group = fluidObject.getAttributeValue(GROUP);
		synchronized (commandExecutorStore) {
			Iterator iterator = commandExecutorStore.values().iterator();


			while (iterator.hasNext()) {
				CommandExecutorClass commandExecutorClass = (CommandExecutorClass) iterator.next();
				if (commandExecutorClass.getFluidObject().getAttributeValue(GROUP).equals(group)) {
					iterator.remove();
				}
			}
		}

	}

	/**
	 * Remove (destroy) an object identified by fluidObject.Id.Object
	 * @param fluidObject
	 */
	public void removeTweenerObjectsByID(FluidObject fluidObject) {
		synchronized(commandExecutorStore) {
			commandExecutorStore.remove(fluidObject.getId().getObject());
			broadcastIsDeleteMessage(fluidObject);
		}	  
	}
	
	/**
	 * Modifies attributes of a tween object identified by the object id in the received object. 
	 * The newObject was received by the sending of SET on an existing tween.
	 * @param newObject
	 * @return true if the tween executor contains such a tween object (and setting has succeeded), false if not.
	 */
	public boolean modify(FluidObject newObject) {	
	   synchronized(commandExecutorStore) {
		  CommandExecutorClass cec = (CommandExecutorClass)commandExecutorStore.get(newObject.getId().getObject());
		  if(cec == null) {
              return false;
          } else {
			  logger.debug("TweenerExecutor: updating object:"+ newObject);
		   String[] keys = newObject.getAttributeNames();
		   if(keys != null){
		      for(int i=0; i < keys.length; i++) {
		        cec.getFluidObject().putAttribute(keys[i], newObject.getAttributeValue(keys[i]));
		      }
		   }
		   // The tween runs on with the new values; it counts its steps anew only when they are set.
		   CommandExecutorClass changed = new CommandExecutorClass(cec.getFluidObject());
		   if(newObject.getAttributeValue(STEPS) == null) {
		      changed.step = cec.step;
		   }
		   changed.timeOfExecution = cec.timeOfExecution;
		   commandExecutorStore.put(newObject.getId().getObject(), changed);
              return true;
	      }
		}
    }

	private void broadcastIsDeleteMessage(FluidObject fluidObject) {

		FluidObject object = new FluidObject();
		object.setId(new MethodId(fluidObject.getId().getObjectId(), "is_deleted"));
		pipe.broadcast(object);
		logger.debug("TweenerExecutor:Fcml message to broadcast:"+object);
	}
    
	public void stop() {
		if(runner != null){
			runner.stop();
		}
	}

	private class CommandExecutorClass {
		
		private FluidObject fluidObject;
		private String endString;
		
		private String stepsString;
		private String beginString;
		private String algorithm;
		private String tickString;
		private String strideString;
		
		private String targetClient;		
		private String targetObjectToChange;		
		private String attributeTochange;
		private static final String OUTPUT = "output";
		private static final int COM_ADDRESS_LENGTH = 3;
		
		
		private int algo, step, stride;
		private int end = 0;
		private int begin = 0;
		private int output = 0;
		private int steps = 0;
		private long tick_value;
		private long timeOfExecution;

		public CommandExecutorClass(FluidObject fluidObject) throws NumberFormatException {
			this.fluidObject = fluidObject;
			endString = fluidObject.getAttributeValue(END);
			beginString = fluidObject.getAttributeValue(BEGIN);
			stepsString = fluidObject.getAttributeValue(STEPS);
			algorithm = fluidObject.getAttributeValue(ALGORITHM);
			tickString = fluidObject.getAttributeValue(TICK);
			strideString = fluidObject.getAttributeValue(STRIDE);

            String attribute = fluidObject.getAttributeValue(ATTRIBUTE);

			if(attribute != null){
				String[] arrayOfJid_method_attr = IOUtils.splitString(attribute, DOT_SEP);
				if(arrayOfJid_method_attr != null && arrayOfJid_method_attr.length == COM_ADDRESS_LENGTH){
					targetClient = arrayOfJid_method_attr[0];				
					targetObjectToChange = arrayOfJid_method_attr[1]+DOT_SEP+SET;				
					attributeTochange = arrayOfJid_method_attr[2];	
				}
			}
			steps = Integer.parseInt(stepsString);
			tick_value = Long.parseLong(tickString);
			
			// set algorithm
			if(ALGORITHM_COUNTDOWN.equals(algorithm)) {
				algo = ALGORITHM_COUNTDOWN_ID;
				step = steps;
				stride = Integer.parseInt(strideString);
				timeOfExecution = System.currentTimeMillis() + tick_value;
			} else if(ALGORITHM_LINEAR.equals(algorithm)) {
				algo = ALGORITHM_LINEAR_ID;
				begin = Integer.parseInt(beginString);
                end = Integer.parseInt(endString);
				step = 0;
				timeOfExecution = System.currentTimeMillis();
			}else if(ALGORITHM_TIMER.equals(algorithm)) {
				algo = ALGORITHM_TIMER_ID;
				step = steps;
				timeOfExecution = System.currentTimeMillis() + tick_value;
			} 
		}
		
		public long getTimeOfExecution() {
			return timeOfExecution;
		}

		public void execute() {
			switch(algo) {
				case ALGORITHM_COUNTDOWN_ID:
					processCountdown();
				    break;
				case ALGORITHM_LINEAR_ID:
	                processLinear();
					break;
				case ALGORITHM_TIMER_ID:
					processTimer();
			}
			timeOfExecution+=tick_value;
		}		
		
		public FluidObject getFluidObject() {
			return fluidObject;
		}
		
		private void broadcastISMessage(String attr, String value) {
			FluidObject object = new FluidObject();
            object.setId(new MethodId(fluidObject.getId().getObjectId(), "is"));
            object.putAttribute(attr, value);
            pipe.broadcast(object);
            logger.debug("TweenThread:Fcml message to broadcast:"+object);
			
		}	
		
		private void sendAttributeValue(String attr, String value) {
			Fcml fcml = new Fcml();
			fcml.setFrom(pipe.getId());
			fcml.setTo(new ClientId(pipe.getId().getDomain(), targetClient));			
			FluidObject fObject = new FluidObject(new MethodId(targetObjectToChange));
			fObject.putAttribute(attr, value);
			fcml.addChild(fObject);			
			pipe.sendMessage(fcml);
            logger.debug("TweenThread:Fcml message to vns:"+fcml);
		}
		
		private void processCountdown() {
            step-= stride;
			if(step < 0) {
				step = 0;
			}
            broadcastISMessage(STEP, String.valueOf(step));
			if (step == 0) {
					if(targetClient != null && attributeTochange != null && targetObjectToChange !=null){
						sendAttributeValue(attributeTochange, endString);
					}
					// Tween is to be removed because the last step has been completed
					broadcastIsDeleteMessage(fluidObject);
					synchronized (commandExecutorStore) {
	                  commandExecutorStore.remove(fluidObject.getId().getObject());
				     }
			}
		}

		private void processLinear() {			
			output = steps == 0 ? end : (int) Math.floor(begin + ((end - begin)*step)/steps);									
			if(targetClient != null && attributeTochange != null && targetObjectToChange !=null){
				sendAttributeValue(attributeTochange, String.valueOf(output));
				broadcastISMessage(OUTPUT, String.valueOf(output));
			}	
			step ++;
			if (step > steps || begin == end) {
				// last step has been completed
				broadcastIsDeleteMessage(fluidObject);
				 synchronized (commandExecutorStore) {
	                  commandExecutorStore.remove(fluidObject.getId().getObject());
				    }
			}
		}
		
		private void processTimer() {			
			step--;
			if (step <= 0) {
				
				broadcastIsDeleteMessage(fluidObject);
				Fcml fcml = new Fcml();
				fcml.setFrom(pipe.getId());
				fcml.setTo(new ClientId(pipe.getId().getDomain(), "frs"));			
				FluidObject fObject = new FluidObject(new MethodId(RENDER));
				// add script element to render message
				for(FluidObject fo: (List<FluidObject>) fluidObject.getChildren()){
					if(SCRIPT.equals(fo.getName())){
						fObject.addChild(fo);
						break;
					}
				}
				fcml.addChild(fObject);			
				pipe.sendMessage(fcml);
				 logger.debug("TweenerExecutor: message to render:"+fcml);
				//remove object when last step has been completed
				 synchronized (commandExecutorStore) {
		                 commandExecutorStore.remove(fluidObject.getId().getObject());
					    }
			}
		}
	}
	
	private class ObjectRunner implements Runnable {
		private boolean running = true;
		private long tick = 0L;	
		private CommandExecutorClass nextserveClass;
		boolean init = false;

		public void run() {

			if(!init) {
				init = true;
				getupdate();				
			}

			while(running) {
				synchronized (LOCK) {
					if(System.currentTimeMillis() >= nextserveClass.getTimeOfExecution()) {
						nextserveClass.execute();
						getupdate();
					} else {
						getupdate();
					}										
					if(tick > 0) {
						try{
							LOCK.wait(tick);
						}catch(Exception ex){					
						}
						// a tween added or removed meanwhile changes the one that is due next
						getupdate();
					}
				}
			}
		}
			
		
		private void getupdate() {
			
			synchronized (commandExecutorStore) {
				if(commandExecutorStore.size() > 0) {
					Iterator clssIt = commandExecutorStore.values().iterator();
					long earliestTime = Long.MAX_VALUE;
					while(clssIt.hasNext()) {
						CommandExecutorClass currenclass = (CommandExecutorClass)clssIt.next();
					    if(currenclass.getTimeOfExecution() < earliestTime) {
						  earliestTime = currenclass.getTimeOfExecution();
						  nextserveClass = currenclass;	
					   }
					}
					
					tick = nextserveClass.getTimeOfExecution() - System.currentTimeMillis();
					if(tick <0) {
						tick = 0;
					}				
				} else {
					running = false;
					isThreadRunning=false;
				}
				
			}		
		}
		public void stop() {
			running = false;
		}
	}

	public TweenerExecutor(ClientPipe pipe) {
		this.pipe = pipe;
	}
}
