CREATE TABLE reading_types (
_ID INTEGER PRIMARY KEY AUTOINCREMENT, 
type_description TEXT NOT NULL, 
unit TEXT, 
interval TEXT, 
max_meter_value INTEGER, 
meter_type TEXT NOT NULL DEFAULT "M", 
cost_currency TEXT DEFAULT "", 
cost_pr_unit REAL DEFAULT 0.0, 
cost_fixed REAL DEFAULT 0.0
);
CREATE TABLE readings (
_ID INTEGER PRIMARY KEY AUTOINCREMENT, 
type INTEGER NOT NULL, 
reading REAL NOT NULL, 
timestamp INTEGER NOT NULL, 
comment TEXT
);
CREATE TABLE meter_groups (
_ID INTEGER PRIMARY KEY AUTOINCREMENT, 
meter_group INTEGER NOT NULL, 
factor REAL NOT NULL DEFAULT 1.0, 
reading_type INTEGER NOT NULL
);
