package com.quanetra.tweener;

import com.quanetra.commons.ClientId;
import com.quanetra.commons.ClientPipe;
import com.quanetra.commons.FcmlExecutor;
import com.quanetra.commons.FluidObject;
import com.quanetra.commons.IdManager;
import com.quanetra.commons.Logger;
import com.quanetra.commons.LoggerFactory;
import com.quanetra.commons.Message;
import com.quanetra.commons.MethodId;
import com.quanetra.commons.ObjectId;

import java.io.IOException;

/**
 * Handles messages sent to the tweener service.
 * 
 * Once a tween is added to the TweenerExecutor, it executes repetitively every tick. When its
 * steps have been completed, the tween is removed and an is_deleted message is broadcast.
 * 
 * An object contains:
 * 
 * type,
 * algorithm  (countdown, linear, timer),
 * steps,
 * begin,
 * end,
 * tick,
 * stride,
 * attribute.
 * 
 * The creator property identifies the client id of the client that set the tween.
 *
 * If a tween object already exists in the TweenerExecutor, a SET call on an object sets the values of that tween;
 * otherwise a new tween is created.
 */
public class FcmlTweener extends FcmlExecutor {

	private final Logger logger = LoggerFactory.getLogger(FcmlTweener.class);

	/** A method name that results in the deletion of a group of tween objects */
	protected static final String DESTROY_GROUP = "delete_group";
	private static final String NAME = "name";
	protected static final String CREATOR = "creator";

	private ClientId                 myId;
	private IdManager          idManager;
	private TweenerExecutor evaluator;
	private String tweenGroup;

	/**
	 * Creates an object.
	 *
	 * @param object
	 */
	public void handleCreate(FluidObject object) {	

		logger.info("FcmlTweener: handle creat: node object :" + object.toString());
		ObjectId id = object.getId().getObject() == null ? null : object.getId().getObjectId();
		makeFullyQualifiedId(id);
		try {
			if (object.getAttributeValue("type") == null) {
				addErrorToResponse(myId, 3, object);
				return;
			}

			// check if the object being created is valid.
			// i.e. has ALGORITHM & STEPS values, and END unless it is a timer. If not, returns an error to the originator
			String algorithm = object.getAttributeValue(TweenerExecutor.ALGORITHM);
			String end = object.getAttributeValue(TweenerExecutor.END);
			String steps = object.getAttributeValue(TweenerExecutor.STEPS);

			if (algorithm == null || steps == null || (!algorithm.equals(TweenerExecutor.ALGORITHM_TIMER) && end == null)) {
				addErrorToResponse(myId, 4, object);
				return;
			}

			ObjectId newId;
			if (algorithm.equals(TweenerExecutor.ALGORITHM_TIMER)) {
				newId = new ObjectId(myId, object.getAttributeValue(NAME));
			} else {
				newId = idManager.validateId(myId, id, TweenerService.ID_PREFIX);
			}

			FluidObject newObject = object.clone("is_new");
			newObject.setId(new MethodId(newId, "is_new"));
			// Creating certain default values for optional properties when they are absent.
			// Optional: stride and tick properties:

			if (newObject.getAttributeValue(TweenerExecutor.STRIDE) == null && !algorithm.equals(TweenerExecutor.ALGORITHM_TIMER)) {
				newObject.putAttribute(TweenerExecutor.STRIDE, String.valueOf(TweenerExecutor.STRIDE_DEFAULT));
			}

			if (newObject.getAttributeValue(TweenerExecutor.TICK) == null) {
				newObject.putAttribute(TweenerExecutor.TICK, String.valueOf(TweenerExecutor.TICK_DEFAULT));
			}
			if (tweenGroup==null) {
				TweenerService.GROUP_SEQUENCE_NUMBER += 1L;
				if ( TweenerService.GROUP_SEQUENCE_NUMBER > TweenerService.MAX_GROUP_SEQUENCE_NUMBER) {
					TweenerService.GROUP_SEQUENCE_NUMBER=1L;
				}

				tweenGroup = String.valueOf(TweenerService.GROUP_SEQUENCE_NUMBER);
			}

			newObject.putAttribute(TweenerExecutor.GROUP,tweenGroup);
			newObject.putAttribute(TweenerExecutor.STEP, steps);			
			newObject.putAttribute(CREATOR, getFrom().toString());

			// Add this object into the tweens managed by the TweenerExecutor.
			// this will result in a new CommandExecutorClass instance being created within
			// the TweenerExecutor; values that do not parse end here, before the response.

			evaluator.addTweenerObject(newObject);
			// Assemble and send successful response message.
			addToBroadcast(myId, "is_new", newObject);
		} catch(NumberFormatException e) {
			addErrorToResponse(myId, 26, object);
		} catch (IOException e) {
			addErrorToResponse(myId, 4, object);
		}
	}

	/**
	 * Handle the delete_group message.
	 *
	 * @param object the received message object
	 */
	protected boolean handleCustom(FluidObject object) {
		if (DESTROY_GROUP.equals(object.getId().getMethod())) {
			// Remove Tween objects from the list of active Tweens.
			logger.info("FcmlTweener: received destroy object message:" + object);
			evaluator.removeTweenerObjects(object);
			return true;
		}
		return false;
    }

	/**
	 * Handles a SET call on an existing object. If no such tween exists,
	 * call the handleCreate method to create a new Tween.
	 * @param object
	 */
	protected void handleSet(FluidObject object) {
		logger.info("FcmlTweener: received object set message:" + object);
		// Send object's new state (message) to the Tween Engine for update.
		try {
			if(!evaluator.modify(object)) {
				handleCreate(object);
			}
		} catch(NumberFormatException e) {
			addErrorToResponse(myId, 26, object);
		}
	}
	protected void handleDestroy(FluidObject object) {
		// Remove this object from the list of objects by id in the TweenerExecutor.
		evaluator.removeTweenerObjectsByID(object);
	}

	private void makeFullyQualifiedId(ObjectId id) {
		if (id != null && id.getClientId() == null) {
			id.setClientId(myId);
		}
	}

	public FcmlTweener(Message m, ClientPipe pipe, TweenerExecutor evaluator) throws IOException {
		super(m);
		this.myId = pipe.getId();
		this.idManager = IdManager.getInstance();
		this.evaluator = evaluator;

		process(myId);
	}

}
