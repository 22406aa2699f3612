/*
 * Runs Landedex in two ten-round battles on an 800 by 600 field, one against sample.Crazy and one
 * against sample.Walls, before any test runs. A listener records every turn snapshot and the final
 * results of each battle. The tests then check that record: rounds won, how closely the radar and
 * gun follow the enemy, distance and sideways speed, and bullet power and hits. offEnemy is shared
 * by the radar and gun tests. The fire helper checks firing choices without the engine by driving
 * one Landedex through a proxy peer.
 */
package landedex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.ScannedRobotEvent;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

// Landedex (robot index 0) fights in the engine of Debian's robocode package; the tests read
// the snapshot of every turn and the results.
class LandedexTest {
    //--------------------------------------------------------------------------
    static class Battle extends BattleAdaptor {
        /**
         * Holds the turns of all rounds in order; the round number in each snapshot is what tells
         * the rounds apart.
         */
        List<ITurnSnapshot> turns   = new ArrayList<>();
        /**
         * Stays null until the battle completes; entries are indexed by robot, and the tests read
         * index 0 as Landedex.
         */
        BattleResults[]     results;
        public void onTurnEnded(TurnEndedEvent e)               { turns.add(e.getTurnSnapshot()); }
        public void onBattleCompleted(BattleCompletedEvent e)   { results = e.getIndexedResults(); }
    } // Battle

    /**
     * Each is filled once by fight before the tests and is only read afterwards.
     */
    static Battle crazy;
    static Battle walls;

    //--------------------------------------------------------------------------
    @BeforeAll
    static void fight() throws IOException {
        // A fresh home directory, so the engine sees only the sample robots and the freshly built
        // Landedex classes.
        Path home = Files.createTempDirectory("robocode");
        copy(Paths.get("/usr/share/games/robocode/robots"), home.resolve("robots"));
        copy(Paths.get("target/classes/landedex"), home.resolve("robots/landedex"));
        RobocodeEngine engine = new RobocodeEngine(home.toFile());
        // Both battles run one after the other on the same engine, each with its own listener.
        crazy = fight(engine, "sample.Crazy");
        walls = fight(engine, "sample.Walls");
        engine.close();
    } // fight

    /**
     * The listener is attached for this battle only, so the turns of the two battles never mix.
     */
    static Battle fight(RobocodeEngine engine, String enemy) {
        Battle battle = new Battle();
        engine.addBattleListener(battle);
        // The second argument makes runBattle wait until the battle is over, so results is set by
        // the time the listener is removed.
        engine.runBattle(new BattleSpecification(10, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository("landedex.Landedex*," + enemy)), true);
        engine.removeBattleListener(battle);
        return battle;
    } // fight

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // The cast lets for-each walk the stream; Files.walk lists a directory before its
            // contents, so each target directory exists before its files are copied.
            for (Path file : (Iterable<Path>) files::iterator) {
                // The first path is from itself, which relativizes to an empty path, so this first
                // copy creates the directory to.
                Files.copy(file, to.resolve(from.relativize(file).toString()));
            }
        }
    } // copy

    //--------------------------------------------------------------------------
    // Degrees between a heading of Landedex and the direction to the enemy, in each turn with
    // both alive, from the turn of each round when they first lie within limit.
    static List<Double> offEnemy(Battle battle, ToDoubleFunction<IRobotSnapshot> heading, double limit) {
        List<Double> off   = new ArrayList<>();
        // Starting at -1 means the first turn always counts as a new round.
        int          round = -1;
        boolean      found = false;
        for (ITurnSnapshot turn : battle.turns) {
            IRobotSnapshot me = turn.getRobots()[0], enemy = turn.getRobots()[1];
            // found is reset at the start of each round, so every round must reach the limit again
            // before its turns are recorded.
            if (turn.getRound() != round) { round = turn.getRound(); found = false; }
            if (me.getState().isDead() || enemy.getState().isDead()) continue;
            // atan2(dx, dy) gives the compass bearing, 0 north and clockwise, to match the
            // snapshot headings in radians; for example, an enemy due east gives atan2(100, 0) =
            // pi/2.
            double angle = Math.atan2(enemy.getX() - me.getX(), enemy.getY() - me.getY()) - heading.applyAsDouble(me);
            // Wraps the difference into -pi to pi, then takes degrees; a difference of 350 degrees
            // becomes -10 and is recorded as 10.
            angle = Math.abs(Math.toDegrees(Math.atan2(Math.sin(angle), Math.cos(angle))));
            // Once true, found stays true for the rest of the round, so later turns beyond the
            // limit are still recorded.
            found |= angle <= limit;
            if (found) off.add(angle);
        }
        return off;
    } // offEnemy

    //--------------------------------------------------------------------------
    @Test
    void fightsAndWinsMostRoundsAgainstCrazy() {
        BattleResults landedex = crazy.results[0];
        assertEquals("landedex.Landedex*", landedex.getTeamLeaderName());
        assertTrue(landedex.getFirsts() >= 6, landedex.getFirsts() + " of 10 rounds won");
        // As an int, 0xffffffff is -1, with alpha and all three colour channels set.
        assertEquals(0xffffffff, crazy.turns.get(0).getRobots()[0].getBodyColor()); // white
    } // fightsAndWinsMostRoundsAgainstCrazy

    @Test
    void radarStaysOnTheEnemyOnceSeen() {
        List<Double> off = offEnemy(crazy, IRobotSnapshot::getRadarHeading, 45);
        long on = off.stream().filter(angle -> angle <= 45).count();
        // Only turns after the radar first came within 45 degrees count, and at least 95 percent
        // of them must stay within it.
        assertTrue(on >= 0.95 * off.size(), on + " of " + off.size() + " turns within 45 degrees");
    } // radarStaysOnTheEnemyOnceSeen

    @Test
    void gunNeverTurnsAwayFromTheEnemyOnceAimed() {
        // If the gun never comes within 20 degrees in any round, the list is empty and getAsDouble
        // throws, which fails the test.
        double worst = offEnemy(crazy, IRobotSnapshot::getGunHeading, 20).stream().mapToDouble(a -> a).max().getAsDouble();
        assertTrue(worst <= 60, "gun " + worst + " degrees off the enemy");
    } // gunNeverTurnsAwayFromTheEnemyOnceAimed

    // Measured: about two thirds of the turns lie within 240 to 420 and the speed across the
    // line averages 3; standing still gives a third and 0, driving straight at it gives 0.
    @Test
    void strafesAcrossTheEnemyAtTheAttackDistance() {
        int    turns = 0, near = 0;
        double across = 0;
        for (ITurnSnapshot turn : crazy.turns) {
            IRobotSnapshot me = turn.getRobots()[0], enemy = turn.getRobots()[1];
            // The first 60 turns of each round are skipped, leaving time to close in after the
            // start.
            if (turn.getTurn() < 60 || me.getState().isDead() || enemy.getState().isDead()) continue;
            double distance = Math.hypot(enemy.getX() - me.getX(), enemy.getY() - me.getY());
            double bearing  = Math.atan2(enemy.getX() - me.getX(), enemy.getY() - me.getY());
            turns++;
            if (distance >= 240 && distance <= 420) near++;
            // This is the speed component at right angles to the line to the enemy: heading across
            // it at velocity 8 adds 8, and heading straight at it adds 0.
            across += Math.abs(me.getVelocity() * Math.sin(me.getBodyHeading() - bearing));
        }
        assertTrue(near >= 0.5 * turns, near + " of " + turns + " turns within 240 to 420");
        // If no turn counted, the quotient is NaN and this assertion fails.
        assertTrue(across / turns >= 1.5, "speed across the line " + across / turns);
    } // strafesAcrossTheEnemyAtTheAttackDistance

    @Test
    void firesPowerThreeAndHitsWalls() {
        Set<String> fired  = new HashSet<>(), hit = new HashSet<>();
        double      energy = 100;
        for (ITurnSnapshot turn : walls.turns) {
            for (IBulletSnapshot bullet : turn.getBullets()) {
                // The round number is part of the key so that bullets from different rounds stay
                // apart.
                String id = turn.getRound() + ":" + bullet.getBulletId();
                if (bullet.getOwnerIndex() != 0 || bullet.isExplosion()) continue;
                // Power is checked only the first time a bullet is seen, against Landedex's energy
                // at the end of the turn before.
                if (fired.add(id)) assertTrue(energy < 10 || bullet.getPower() == 3, "power " + bullet.getPower() + " at energy " + energy);
                // A hit seen in several snapshots is stored once, because the set drops repeats.
                if (bullet.getState() == BulletState.HIT_VICTIM) hit.add(id);
            }
            energy = turn.getRobots()[0].getEnergy();
        }
        assertTrue(!hit.isEmpty() && hit.size() >= 0.4 * fired.size(), hit.size() + " of " + fired.size() + " bullets hit");
    } // firesPowerThreeAndHitsWalls

    //--------------------------------------------------------------------------
    // Landedex alone at (400, 200) with a cool gun, on a peer that answers what it is asked
    // and keeps what setFire gets; it sees the enemy 300 north twice in a row.
    static Double fire(double energy, double enemyHeading) {
        Landedex robot  = new Landedex();
        // Single-element arrays let the handler change time and fired while they stay effectively
        // final; a fired value left null means setFire was never called.
        long[]   time   = {0};
        Double[] fired  = {null};
        robot.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(Landedex.class.getClassLoader(),
                new Class<?>[] {IAdvancedRobotPeer.class}, (peer, method, args) -> {
            switch (method.getName()) {
                case "getX":        return 400.0;
                case "getY":        return 200.0;
                case "getEnergy":   return energy;
                case "getTime":     return time[0];
                case "setFire":     fired[0] = (Double) args[0]; return null;
                // Any other double getter answers 0.0, so Landedex's heading and the field size it
                // reads from the peer are 0.
                default:            return method.getReturnType() == double.class ? 0.0 : null;
            }
        }));
        // The bounds are 17 in from each edge of 800 by 600, since 800 - 17 = 783 and 600 - 17 =
        // 583.
        robot.fieldXleft = robot.fieldYtop = 17;
        robot.fieldXright  = 783;
        robot.fieldYbottom = 583;
        // The event gives the enemy energy 100, bearing 0, distance 300 and velocity 8; with
        // Landedex's heading at 0, that puts the enemy at (400, 500), seen at times 0 and 1.
        for (; time[0] < 2; time[0]++) robot.onScannedRobot(new ScannedRobotEvent("enemy", 100, 0, 300, enemyHeading, 8));
        return fired[0];
    } // fire

    @Test
    void firesByEnergyAndHoldsFireWhenThePredictionHitsWalls() {
        assertEquals(3.0, fire(100, Math.PI / 2));  // running east, in the open
        assertEquals(1.0, fire(5, Math.PI / 2));
        // The enemy at y 500 is heading north, only 83 short of the 583 bound, so the expected
        // answer is no shot at all.
        assertEquals(null, fire(100, 0));           // running north into the wall
    } // firesByEnergyAndHoldsFireWhenThePredictionHitsWalls
} // class LandedexTest
