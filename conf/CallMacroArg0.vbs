' Opens the workbook named by the first argument in Excel and runs the macro named by the second.
Set args = WScript.Arguments
Set excel = CreateObject("Excel.Application")
Set book = excel.Workbooks.Open(args(0))
excel.Run "'" & book.Name & "'!" & args(1)
book.Close True
excel.Quit
