-- Makes islyamapp.db, the database that SQLiteAssetHelper copies on first use:
--   sqlite3 islyamapp.db < islyamapp.sql
-- DatabaseHandler reads the columns by position, in this order.
CREATE TABLE prayertimes (id INTEGER PRIMARY KEY, date TEXT, type TEXT, time TEXT);
CREATE TABLE cities (id INTEGER PRIMARY KEY, name_en TEXT, name_bg TEXT, interval INTEGER);

-- interval: the city's prayer times in minutes after Sofia's (1, the default city)
INSERT INTO cities VALUES (1, 'Sofia', 'София', 0);
INSERT INTO cities VALUES (2, 'Plovdiv', 'Пловдив', -6);
INSERT INTO cities VALUES (3, 'Varna', 'Варна', -18);
INSERT INTO cities VALUES (4, 'Burgas', 'Бургас', -17);
INSERT INTO cities VALUES (5, 'Ruse', 'Русе', -11);
INSERT INTO cities VALUES (6, 'Shumen', 'Шумен', -14);
INSERT INTO cities VALUES (7, 'Kardzhali', 'Кърджали', -8);
INSERT INTO cities VALUES (8, 'Razgrad', 'Разград', -13);
INSERT INTO cities VALUES (9, 'Blagoevgrad', 'Благоевград', 1);

-- one day as the prayer-times server gives it; id: yyyyMMdd * 10 + the type's place in the day
INSERT INTO prayertimes VALUES (202612010, '2026-12-01', 'dawn', '05:56:00');
INSERT INTO prayertimes VALUES (202612011, '2026-12-01', 'sunrise', '07:37:00');
INSERT INTO prayertimes VALUES (202612012, '2026-12-01', 'noon', '12:17:00');
INSERT INTO prayertimes VALUES (202612013, '2026-12-01', 'afternoon', '15:12:00');
INSERT INTO prayertimes VALUES (202612014, '2026-12-01', 'sunset', '16:54:00');
INSERT INTO prayertimes VALUES (202612015, '2026-12-01', 'night', '18:29:00');
