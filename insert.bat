@echo off
rem Inserts the INSERT sheet of the workbook given as the first argument into the tables marked on MAIN.
java -cp "%~dp0target\dump-tool.jar" cbai.dump.tool.CommandManager %1 insert
