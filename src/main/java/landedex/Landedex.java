/*
 * A Robocode tank that keeps its radar swinging back and forth across a scanned enemy, strafes
 * roughly perpendicular to it at a slowly changing preferred distance, and fires at a point found
 * by extrapolating the enemy's per-tick change in speed and heading. The run loop only updates the
 * preferred distance and gives the radar a turn each tick. onScannedRobot replaces that radar
 * turn, sets the body's turn and move, and aims the gun. Fields carry state between ticks: the
 * radar turn, the strafe-reversal counter, and the enemy's last velocity, heading and scan time.
 */
package landedex;

import java.awt.Color;

import robocode.AdvancedRobot;
import robocode.Rules;
import robocode.ScannedRobotEvent;

public class Landedex extends AdvancedRobot {
    //--------------------------------------------------------------------------
    double radarTurn;           // radar will scan battlefeiled
    /**
     * Angles are in radians to match the *Radians calls used throughout.
     */
    double CIRCLE_FULL      = 2.0 * Math.PI;
    double CIRCLE_QUARTER   = Math.PI / 2;
    double CIRCLE_8         = Math.PI / 4;
    
    /**
     * Time of the last scan; the gun is only aimed when the current scan comes exactly one tick
     * after it, so the stored velocity and heading give a one-tick difference.
     */
    int    previousEnemyTurn= -1;
    double previousEnemyVelocity;
    double previousEnemyHeading;
    double fieldXright;
    double fieldXleft;
    double fieldYtop;
    double fieldYbottom;
    /**
     * Set each tick in run; it swings between 300 and 360.
     */
    double ATTACK_DIST;         // distance from enemy, where the robot strafes
    double alpha = 0;
    //..........................................................................
    int MAX_THE_SAME_TURN = 25; // number of turns in one direction
    int allowedDirection  = MAX_THE_SAME_TURN;
    double defaultTurn  = CIRCLE_QUARTER;
    
    //--------------------------------------------------------------------------
    public void run() {
        //----------------------------------------------------------------------
        setBodyColor            (Color.white);
        setBulletColor          (Color.magenta);
        setGunColor             (Color.black);
        setRadarColor           (Color.black);
        setScanColor            (Color.blue);
        //.....  Set the dimensions of the battlefield
        fieldYtop       = getHeight() / 2 - 1;
        fieldYbottom    = getBattleFieldHeight() - fieldYtop;
        fieldXleft      = fieldYtop;
        fieldXright     = getBattleFieldWidth()  - fieldYtop;
        //......................................................................
        setAdjustRadarForGunTurn(true);
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForRobotTurn(true);
        radarTurn = CIRCLE_8;
        //----------------------------------------------------------------------
        while(true) {
            //..................................................................
            alpha += 0.1;
            // alpha grows 0.1 per tick, so the sine repeats about every 63 ticks (2π / 0.1).
            ATTACK_DIST = 330.0 + 30 * Math.sin(alpha);
            setTurnRadarRightRadians(radarTurn);
            // After a scan-supplied turn has been issued once, reset to π/4 with the same sign, so
            // with no new scan the radar keeps sweeping the same way.
            if (radarTurn >= 0 && radarTurn != CIRCLE_8) radarTurn = CIRCLE_8;
            if (radarTurn <  0 && radarTurn != -CIRCLE_8)radarTurn = -CIRCLE_8; 
            //..................................................................
            execute();
        }
    } // run

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------
    public void onScannedRobot(ScannedRobotEvent e) {
        //..........................................
        //.....  Landedex's position
        double x        = getX();
        double y        = getY();
        double myHeading= getHeadingRadians(); 
        //..........................................
        //.....  Enemy position
        double distance = e.getDistance();
        double bearing  = e.getBearingRadians();
        double enemyX   = x + (distance * Math.sin(myHeading + bearing));
        double enemyY   = y + (distance * Math.cos(myHeading + bearing));
        //--------------------------------------------------------------------------
        //.....  RADAR: Scan the enemies all the time - circular movement
        double setRadar = (myHeading + bearing) + (radarTurn > 0? -CIRCLE_8*0.5 : CIRCLE_8*0.5);
        if(setRadar > CIRCLE_FULL)  setRadar -= CIRCLE_FULL;
        if(setRadar < 0)            setRadar += CIRCLE_FULL;
        // Turn relative to the radar's heading, wrapped into [−π, π] so it takes the shorter way.
        radarTurn = setRadar - getRadarHeadingRadians();
        if (radarTurn > Math.PI)    radarTurn -= CIRCLE_FULL;
        if (radarTurn <-Math.PI)    radarTurn += CIRCLE_FULL;

        //--------------------------------------------------------------------------
        //.....  TANK MOVING - strafe
        //..........................................
        //.................  Change direction from time to time
        allowedDirection--;
        if(allowedDirection < 0){
            allowedDirection = MAX_THE_SAME_TURN;
            defaultTurn = -defaultTurn;
        }
        //..........................................
        //.................  Angle perpendicular to the opponent
        double destinyAngle =  (myHeading + bearing) + defaultTurn;
        if(destinyAngle > CIRCLE_FULL)  destinyAngle -= CIRCLE_FULL;
        if(destinyAngle < 0)            destinyAngle += CIRCLE_FULL;
        double robotTurn = destinyAngle - myHeading;
        if (robotTurn >  Math.PI)   robotTurn -= CIRCLE_FULL;
        if (robotTurn < -Math.PI)   robotTurn += CIRCLE_FULL;
        //..........................................
        //.................  The farther from the attack distance -> more turn
        double turnStrength = CIRCLE_QUARTER * (ATTACK_DIST - distance) * (ATTACK_DIST - distance) / 360000.0;
        if(turnStrength > CIRCLE_QUARTER) turnStrength = CIRCLE_QUARTER;
        // Pulls the turn toward zero by turnStrength, and can carry it past zero when the strength
        // is larger than the turn.
        if(robotTurn > 0) robotTurn -= turnStrength;
        else              robotTurn += turnStrength;
        //..........................................
        //.................  Point of prediction - where to move for the next turn
        setTurnRightRadians(robotTurn);
        // Back to an absolute heading, so a point 16 px ahead along it can be projected.
        robotTurn += myHeading;
        double move = 16;
        x += move * Math.sin(robotTurn);
        y += move * Math.cos(robotTurn);
        double destinyDistance = Math.sqrt((enemyX-x) * (enemyX-x) + (enemyY-y) * (enemyY-y));
        // If that step would leave us farther from ATTACK_DIST than now, drive backwards instead.
        // The ±320 move keeps the robot going until the next scan resets it.
        if(Math.abs(ATTACK_DIST - destinyDistance) > Math.abs(ATTACK_DIST - distance)) move *= -1; 
        setAhead(move * 20);
        
        //--------------------------------------------------------------------------
        //.....  Cannon fire when previous turn was also valid
        int currentTurn         = (int)getTime();
        double currentVelocity  = e.getVelocity();
        double currentHeading   = e.getHeadingRadians();
        //--- Can process the data in next turn
        if (currentTurn - previousEnemyTurn == 1) {
            //..........................................
            //.....  Fire power depends on our energy
            double firePower = ((getEnergy() < 10)? 1 : 3); // expensive bullets cost energy
            // Rules.getBulletSpeed gives 20 − 3·power, so 17 for power 1 and 11 for power 3.
            double fireSpeed = Rules.getBulletSpeed(firePower); // faster bullets when weakly loaded
            //..........................................
            //.....  Local predictions
            double myX          = getX();
            double myY          = getY();
            double predHeading  = currentHeading;
            // The change since the last scan is assumed to repeat every tick.
            double dHeading     = predHeading - previousEnemyHeading;
            double predVelocity = currentVelocity;
            double dVelocity    = currentVelocity - previousEnemyVelocity;
            //..........................................
            //.....  Predict the place where enemy should come
            double buletDistance    = 0;
            int  nbrHitsWall = 0;
            // Steps the enemy forward one tick at a time until a bullet, growing fireSpeed per
            // tick, would reach the predicted point. The loop ends because the bullet speed (11 or
            // 17) is greater than the enemy's largest possible velocity of 8.
            while((myX - enemyX) * (myX - enemyX) + (myY - enemyY) * (myY - enemyY) > buletDistance * buletDistance){
                //.....  Next place and velocity + velocity limiter
                enemyX += predVelocity * Math.sin(predHeading);
                enemyY += predVelocity * Math.cos(predHeading);
                //.....  Check, is there potential strike into the wall
                if(enemyX > fieldXright){   enemyX = fieldXright;  nbrHitsWall++;   }
                if(enemyX < fieldXleft) {   enemyX = fieldXleft;   nbrHitsWall++;   }
                if(enemyY < fieldYtop)  {   enemyY = fieldYtop;    nbrHitsWall++;   }
                if(enemyY > fieldYbottom) { enemyY = fieldYbottom; nbrHitsWall++;   }
                //.....  Velocity limiter
                predVelocity += dVelocity;
                // Keeps the extrapolated velocity within ±Rules.MAX_VELOCITY.
                if( Rules.MAX_VELOCITY < predVelocity)  predVelocity =  Rules.MAX_VELOCITY;
                if(-Rules.MAX_VELOCITY > predVelocity)  predVelocity = -Rules.MAX_VELOCITY;
                predHeading += dHeading;
                buletDistance += fireSpeed;
            }
            //..........................................
            //.....  Find the direction to the prediction point
            double kat = Math.atan2(enemyX - myX, enemyY - myY);
            if(kat < 0) kat = CIRCLE_FULL + kat;
            double gunTurn = kat - getGunHeadingRadians();
            if (gunTurn >  Math.PI)     gunTurn -= CIRCLE_FULL;
            if (gunTurn < -Math.PI)     gunTurn += CIRCLE_FULL;
            setTurnGunRightRadians(gunTurn);
            //..........................................
            //.....  Fire if the gun is cool and the prediction rarely hit a wall
            if(getGunHeat() == 0 && nbrHitsWall < 4){
                setFire(firePower);
            }
        }
        // Stored on every scan, so the next scan can compute the per-tick differences.
        previousEnemyTurn       = currentTurn;
        previousEnemyVelocity   = currentVelocity;
        previousEnemyHeading    = currentHeading;
        //--------------------------------------------------------------------------
    } // onScannedRobot
    
} // robot Landedex
