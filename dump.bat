@echo off
rem Dumps the tables marked on MAIN of the workbook given as the first argument.
java -cp "%~dp0target\dump-tool.jar" cbai.dump.tool.CommandManager %1 dump
