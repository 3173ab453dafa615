package control;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One JVM holds one game: the tests share it in this order, and the one that leaves runs last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({MainMenuTest.class, MapTest.class, PauseMenuTest.class, ShopTest.class, BattleTest.class, ExitTest.class})
public class GameSuite {
}
