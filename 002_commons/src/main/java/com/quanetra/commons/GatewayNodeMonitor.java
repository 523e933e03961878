/*
 * Turns the status attribute of a monitored target node into an integer connection state and
 * passes it to listeners. processTargetNode maps the status string to a state stored in
 * portalState, then calls updateAllListeners. updateListener casts the listener to
 * GatewayNodeListener and hands it that stored state.
 */
package com.quanetra.commons;

public class GatewayNodeMonitor extends NodeMonitor
{
    //
    //  interface GatewayNodeListener
    //
    public interface GatewayNodeListener extends ListenerBase
    {
        void statusChanged(int state);
    }
    
    public   static final String GATEWAY_NODE      = "_gateway";
    
    public static final String STATUS = "status";

    public static final String  WAITING = "waiting";
    public static final String  CONNECTING = "connecting";
    public static final String  CONNECTED = "connected";
    public static final String  UNACTIVATED = "unactivated";
    
    public static final int STATE_NOT_CONNECTING = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_NOT_ACTIVATED = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * Indexed by the STATE_ constants, so the order must match their values:
     * STATUS_STRING[STATE_NOT_ACTIVATED] is index 2, UNACTIVATED.
     */
    public static final String[] STATUS_STRING = { WAITING, CONNECTING, UNACTIVATED, CONNECTED };

    /**
     * Starts at 0, STATE_NOT_CONNECTING, until a recognised status arrives.
     */
    private int portalState;
    
    @Override
    protected void processTargetNode( FluidObject aTarget )
    {        
        String status = aTarget.getAttributeValue( STATUS );
        if( WAITING.equals( status ) )
        {
            this.portalState = STATE_NOT_CONNECTING;
        }
        else if( CONNECTING.equals( status ) )
        {
            this.portalState = STATE_CONNECTING;
        }
        else if( CONNECTED.equals( status ) )
        {
            this.portalState = STATE_CONNECTED;
        }
        else if( UNACTIVATED.equals( status ) )
        {
            this.portalState = STATE_NOT_ACTIVATED;
        }
                
        // Runs even for a null or unrecognised status, in which case listeners receive the
        // previous state unchanged.
        updateAllListeners();
    }
    
    @Override
    protected void updateListener( ListenerBase listener )
    {
        ((GatewayNodeListener) listener).statusChanged( portalState );
    }

    //
    //  constructor
    //
    public GatewayNodeMonitor()
    {
        super(GatewayNodeMonitor.GATEWAY_NODE);
    }


}
